/*
 * Loads and saves history objects, each stored under a file name.
 */
package com.velbetec.acilia.services;

public interface HistoryService {

    <T> T load(String fileName, Class<T> clazz);

    void save(String fileName, Object history);

}
