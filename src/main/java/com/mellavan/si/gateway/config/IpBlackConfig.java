/*
 * Keeps an in-memory IP blacklist read from a Nacos config entry. The blacklist is loaded once at
 * startup and replaced each time Nacos pushes a change. The text is split on commas, and the
 * pieces are stored in a static list that getBlackIpList hands out directly. Connection settings
 * come from the static fields of IpBlackProperties.
 */
package com.mellavan.si.gateway.config;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.mellavan.si.gateway.config.properties.IpBlackProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.stereotype.Component;

/**
 * @Description: 配置IP黑名单
 */
@RefreshScope
@Component
public class IpBlackConfig implements ApplicationEventPublisherAware {

    private static final Logger log = LoggerFactory.getLogger(IpBlackConfig.class);

    private ApplicationEventPublisher applicationEventPublisher;
    /**
     * 已读取的IP黑名单
     */
    private final static List<String> BLACK_IP_LIST = new ArrayList<>();

    /**
     * 发布类型：初始化
     */
    private static final String PUBLISH_TYPE_INIT = "INIT";

    /**
     * 发布类型：更新
     */
    private static final String PUBLISH_TYPE_UPDATE = "UPDATE";

    private static final String IP_SEPARATOR = ",";

    /**
     * nacos客户端
     */
    private ConfigService configService;

    /**
     * If creating the client or the initial 5000 ms fetch fails, the exception is only logged. The
     * list stays empty and no listener is registered.
     */
    @PostConstruct
    public void dynamicIpBlackByNacosListener() {
        try {
            Properties properties = new Properties();
            properties.setProperty("namespace", IpBlackProperties.NACOS_NAMESPACE);
            properties.setProperty("serverAddr", IpBlackProperties.SERVER_ADDR);
            configService = NacosFactory.createConfigService(properties);
            String initConfigInfo = configService.getConfig(IpBlackProperties.DATA_ID, IpBlackProperties.NACOS_GROUP, 5000L);
            this.addAndPublishBatchIpBlack(initConfigInfo, PUBLISH_TYPE_INIT);
            configService.addListener(IpBlackProperties.DATA_ID, IpBlackProperties.NACOS_GROUP, new Listener() {
                @Override
                public void receiveConfigInfo(String configInfo) {
                    // Clears the list before the update, which addAndPublishBatchIpBlack also does
                    // first. The list is therefore empty while the new text is parsed.
                    clearIpBlackList();
                    addAndPublishBatchIpBlack(configInfo, PUBLISH_TYPE_UPDATE);
                }

                @Override
                public Executor getExecutor() {
                    return null;
                }
            });
        } catch (NacosException e) {
            log.error("添加监听IP黑名单配置变化异常", e);
        }
    }

    /**
     * 刷新或关闭时释放nacos客户端
     */
    @PreDestroy
    public void shutDown() throws NacosException {
        if (configService != null) {
            configService.shutDown();
        }
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * 更新IP黑名单
     *
     * @param configInfo
     * @param publishType
     */
    private void addAndPublishBatchIpBlack(String configInfo, String publishType) {
        // The whole raw config text is logged for both INIT and UPDATE.
        log.info("IP黑名单配置【{}】，内容：{}", publishType, configInfo);
        try {
            // 清除内存中IP黑名单
            this.clearIpBlackList();

            // With a single argument, isNoneBlank acts as isNotBlank, so null, empty or
            // whitespace-only text leaves the list empty.
            if(StringUtils.isNoneBlank(configInfo)){
                String[] ips =  StringUtils.split(configInfo,IP_SEPARATOR);
                if (ips.length > 0){
                    // Entries are appended as they appear, duplicates included.
                    BLACK_IP_LIST.addAll(Arrays.asList(ips));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 清理已生效的IP黑名单
     */
    private void clearIpBlackList() {
        BLACK_IP_LIST.clear();
    }

    /**
     * Returns the static list itself, not a copy, so callers see every later clear and refill as
     * it happens.
     */
    public List<String> getBlackIpList(){
        return BLACK_IP_LIST;
    }

}
