/*
 * Wraps one SessionData reference, fixed at construction, and passes it to an init method whose
 * body is empty.
 */
package com.melsaro.diagnostics.common.modules.security;

class SessionDataClosure {

    private final SessionData owner;

    SessionDataClosure(SessionData owner) {
        this.owner = owner;
        init(owner);
    }

    /**
    * Does nothing.
    * @param data - session data
    */
    @SuppressWarnings({"UnusedDeclaration"})
    private final void init(SessionData data) {
    }
}
