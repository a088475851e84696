/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.melsaro.diagnostics.common.modules.security;

class UserAdminModelClosure {
}
