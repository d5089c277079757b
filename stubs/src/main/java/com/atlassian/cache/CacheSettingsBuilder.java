// Stand-in for the Atlassian cache API (com.atlassian.cache).
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

    private Long expireAfterWrite;
    private Boolean local;

    public CacheSettingsBuilder local() {
        this.local = Boolean.TRUE;
        return this;
    }

    public CacheSettingsBuilder remote() {
        this.local = Boolean.FALSE;
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long time, TimeUnit unit) {
        this.expireAfterWrite = unit.toMillis(time);
        return this;
    }

    public CacheSettingsBuilder flushable() {
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        return this;
    }

    public CacheSettings build() {
        final Long expiry = expireAfterWrite;
        final Boolean isLocal = local;
        return new CacheSettings() {
            @Override
            public Long getExpireAfterWrite() {
                return expiry;
            }

            @Override
            public Boolean getLocal() {
                return isLocal;
            }
        };
    }
}
