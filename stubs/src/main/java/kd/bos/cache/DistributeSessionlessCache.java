/* Stand-in for the host platform: a shared string cache handle (in memory, one map per region). */
package kd.bos.cache;

/**
 * A cache of string values shared by everything in the process that asks for the same region.
 */
public interface DistributeSessionlessCache {

    /** Returns the value stored under the key, or null when there is none. */
    String get(String key);

    /** Stores the value under the key, replacing any earlier value. */
    void put(String key, String value);

    /** Tells whether a value is stored under the key. */
    boolean contains(String key);
}
