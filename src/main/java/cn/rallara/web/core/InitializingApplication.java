package cn.rallara.web.core;

public interface InitializingApplication {

    /**
     * 注册前执行
     */
    void onPreRegistrationInitialize();

    /**
     * 注册完成后执行
     */
    void onPostRegistrationInitialize();

}
