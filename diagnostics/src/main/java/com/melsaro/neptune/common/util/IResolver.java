/*
 * Declares a single-value lookup and a prefix lookup that fills a caller-supplied Properties
 * object.
 */
package com.melsaro.neptune.common.util;

import java.util.Properties;

public interface IResolver {
    String getValue(String value);

    void getValuesForPrefix(String prefix, Properties values);
}
