/*
 * Cache settings under multitenant.cache. The ttl defaults to one minute.
 */
package br.com.ralronex.multitenant.config;

import java.time.Duration;

import lombok.Data;

@Data
public class MultitenantCacheProperties {

    private Duration ttl = Duration.ofMinutes(1L);

}
