/*
 * Copies four ip-black.config values into public static fields when Spring creates this
 * configuration bean, so code without injection can read them afterwards.
 */
package com.mellavan.si.gateway.config.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

//nacos配置中心参数
@Configuration
public class IpBlackProperties {
    public static String SERVER_ADDR;
    public static String NACOS_NAMESPACE;
    public static String NACOS_GROUP;
    public static String DATA_ID;


    /**
     * Spring calls each annotated setter during bean creation, so the static fields stay null
     * until then; with no default given, a missing key stops startup.
     */
    @Value("${ip-black.config.server-addr}")
    public void setServerAddr(String serverAddr) {
        SERVER_ADDR = serverAddr;
    }

    @Value("${ip-black.config.namespace}")
    public void setNacosNamespace(String nacosNamespace) {
        NACOS_NAMESPACE = nacosNamespace;
    }

    @Value("${ip-black.config.group}")
    public void setNacosGroup(String nacosGroup) {
        NACOS_GROUP = nacosGroup;
    }

    @Value("${ip-black.config.data-id}")
    public void setDataId(String dataId) {
        DATA_ID = dataId;
    }

}
