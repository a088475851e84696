/*
 * Lets an implementing object expose the EntityKey it is associated with.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.EntityKey;

public interface EntityKeyHolder {

  EntityKey getEntityKey();
}
