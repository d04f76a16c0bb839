/*
 * Spring bean that receives the cen.crwurl property; Lombok's @Data generates its accessors.
 */
package com.syviren.ftp.dto;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
@ConfigurationProperties(prefix = "cen")
public class Crwurl {
    private String crwurl;
}
