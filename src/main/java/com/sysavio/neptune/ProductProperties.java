/*
 * Loads product.properties from the classpath root once, when an instance is built, and hands out
 * its entries as a string map.
 */
package com.sysavio.neptune;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

/**
 * The product's information, such as "product.version", from product.properties.
 */
public class ProductProperties {
    private final Map<String, String> productInfo;

    public ProductProperties() {
        Properties properties = new Properties();
        try (InputStream in = ProductProperties.class.getResourceAsStream("/product.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // Rethrown unchecked so the constructor needs no throws clause.
            throw new UncheckedIOException(e);
        }
        // Guava's fromProperties returns an immutable copy, so callers of getProductInfo cannot
        // change it.
        productInfo = Maps.fromProperties(properties);
    }

    public Map<String, String> getProductInfo() {
        return productInfo;
    }
}
