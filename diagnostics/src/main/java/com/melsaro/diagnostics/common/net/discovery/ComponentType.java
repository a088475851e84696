package com.melsaro.diagnostics.common.net.discovery;

/**
 * Class representing the type of diagnostic component being discovered
 */
public final class ComponentType {

    /**
     * Types are bit flags, so a commander is the union of registrar, facade and super mediator;
     * 1|2|4 gives 7.
     */
    private static final int TYPE_REGISTRAR = 1;
    private static final int TYPE_FACADE = 2;
    private static final int TYPE_SUPER_MEDIATOR = 4;
    private static final int TYPE_COMMANDER = TYPE_REGISTRAR | TYPE_FACADE | TYPE_SUPER_MEDIATOR;
    private static final int TYPE_MEDIATOR = 8;
    private static final int TYPE_OPAL_SERVER = 16;
    private static final int TYPE_MERLIN = 32;

    /**
     * Commander ComponentType instance
     */
    public static final ComponentType COMMANDER = new ComponentType("Commander", TYPE_COMMANDER);
    /**
     * Mediator ComponentType instance
     */
    public static final ComponentType MEDIATOR = new ComponentType("Mediator", TYPE_MEDIATOR);
    /**
     * Opal Server ComponentType instance
     */
    public static final ComponentType OPAL_SERVER = new ComponentType("Opal Server", TYPE_OPAL_SERVER);
    /**
     * Merlin ComponentType instance
     */
    public static final ComponentType MERLIN = new ComponentType("Merlin", TYPE_MERLIN);

    /**
     * ANY has id 0, and every type matches a zero mask, so it selects all components.
     */
    static final ComponentType ANY = new ComponentType("Any", 0);

    private ComponentType(String name, int t) {
        type = t;
        this.name = name;
    }

    int getId() {
        return type;
    }

    /**
     * equality
     *
     * @param obj
     * @return true if the type is equal to the other class
     */
    public boolean equals(Object obj) {
        // Equality and hashing use only the numeric type, so two instances built by getTypeFromId
        // with the same id are equal even when their names differ.
        if (obj instanceof ComponentType) {
            ComponentType tmpType = (ComponentType) obj;

            return tmpType.type == type;
        }

        return false;
    }

    /**
     * hashing
     *
     * @return the type as an integer
     */
    public int hashCode() {
        return type;
    }

    /**
     * True when every bit of mask is set in this type; for example, COMMANDER (7) matches the
     * facade mask 2, but MEDIATOR (8) does not.
     */
    boolean matches(int mask) {
        return (type & mask) == mask;
    }

    /**
     * is the componnent a commander
     *
     * @return true if the component is a commander
     */
    public boolean isCommander() {
        return matches(TYPE_COMMANDER);
    }

    /**
     * is the component a registrar
     *
     * @return true if a registrar
     */
    public boolean isRegistar() {
        return matches(TYPE_REGISTRAR);
    }

    /**
     * is the component a facade
     *
     * @return true if a facade
     */
    public boolean isFacade() {
        return matches(TYPE_FACADE);
    }

    /**
     * is the component a super mediator
     *
     * @return true if a super mediator
     */
    public boolean isSuperMediator() {
        return matches(TYPE_SUPER_MEDIATOR);
    }

    /**
     * is the component a mediator
     *
     * @return true if a mediator
     */
    public boolean isMediator() {
        return matches(TYPE_MEDIATOR);
    }

    /**
     * is the component an opal server
     *
     * @return true if an opal server
     */
    public boolean isOpalServer() {
        return matches(TYPE_OPAL_SERVER);
    }

    public String toString() {
        return name;
    }

     /**
     * Returns the name of this ComponentType.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Creates a ComponentType corresponding to the supplied id
     *
     * @param typeid
     * @return The ComponentType associated with the supplied id, or a new ComponentType if id does not match any existing ComponentType
     */
    static ComponentType getTypeFromId(int typeid) {
        // Merlin and registrar-only ids are not mapped here, so they come back as new instances
        // named "ComponentType-" plus the id; they still compare equal to the matching constants.
        switch (typeid) {
            case TYPE_COMMANDER:
                return ComponentType.COMMANDER;
            case TYPE_MEDIATOR:
                return ComponentType.MEDIATOR;
            case TYPE_OPAL_SERVER:
                return ComponentType.OPAL_SERVER;
        }
        return new ComponentType("ComponentType-" + typeid, typeid);
    }

    private final int type;
    private final String name;
}
