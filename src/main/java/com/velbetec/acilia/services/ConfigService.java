package com.velbetec.acilia.services;

/**
 * Persists settings objects under a file name and reads them back by type.
 */
public interface ConfigService {

    <T> T load(String fileName, Class<T> clazz);

    void save(String fileName, Object config);

}
