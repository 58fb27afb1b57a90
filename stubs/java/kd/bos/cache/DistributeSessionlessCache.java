// Stand-in for the platform (see README): a shared cache region of texts.
package kd.bos.cache;

import kd.bos.standin.Store;

public class DistributeSessionlessCache {
    private final String region;

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public void put(String key, String value) {
        Store.cache(region).put(key, value);
    }
}
