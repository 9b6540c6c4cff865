/*
 * Parses settings.json once at construction and answers every lookup from that tree, so edits to
 * the file need a new instance.
 */
package com.sysavio.neptune.configuration.settings.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Settings read from settings.json, one JSON value per setting path.
 */
public class NeptuneSettingsService implements INeptuneSettingsService {
    private final JsonNode settings;

    public NeptuneSettingsService() {
        try (InputStream in = NeptuneSettingsService.class.getResourceAsStream("/settings.json")) {
            settings = new ObjectMapper().readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getSettingString(String path) {
        // The whole path, dots included, is one top-level key, not a walk through nested objects.
        // toString gives JSON text, so a string value comes back quoted.
        JsonNode setting = settings.get(path);
        return setting == null ? null : setting.toString();
    }
}
