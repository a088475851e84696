package com.melsaro.diagnostics.common.data.graph.meta;

import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.StatusChangeEvent;
import com.melsaro.diagnostics.common.scripting.groovy.GroovyUtil;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An alert is enabled exactly when it has at least one trigger; actions are kept at most one per
 * action type.
 */
public class Alert implements INodeMetaDataItem, JsonSerialization {


    @SuppressWarnings({"UnusedDeclaration"})
    static final long serialVersionUID = - 2121374814870914599L;

    private static final long DEFAULT_LAST_MODIFIED = -1L;
    private static final int AVERAGE_ORDINAL = Metric.Type.AVERAGE.ordinal();
    private static final Metric.Type[] METRIC_TYPES = Metric.Type.values();
    /**
     * Matches text with exactly one run of one '<' or '>', and no quotes around it; for example
     * "value > 5" matches but "a<b<c" does not.
     */
    public static final String COMPARISON_REGEX = "[^<>'\"]*[<>]{1}[^<>'\"]*";

    /**
     * name of this alert
     */
    private String name;

    /**
     * description of this alert
     */
    private String description;

    /**
     * False when deserialized from a form that did not contain this field.
     */
    private boolean serializedAfterMetricTypeOrdinalWasAdded = true;

    /**
     * Indexes METRIC_TYPES, so it must stay within the range of Metric.Type ordinals or
     * getMetricType and toString throw.
     */
    private int metricTypeOrdinal = AVERAGE_ORDINAL;

    private final Set<String> triggers = new HashSet<String>();

    /**
     * actions keyed by the name of their type
     */
    private final Map<String, AbstractAlertAction> actionMap = new HashMap<String, AbstractAlertAction>();

    /**
     * Essentially a version field.
     */
    private final long lastModified;

    /**
     * Default Constructor.
     */
    public Alert() {
        this("");
    }

    /**
     * Constructor just specifying the Name.
     *
     * @param name The alert name.
     */
    public Alert(String name) {
        this(name, "");
    }


    /**
     * Constructor specifying the Name and Description.
     *
     * @param name        The alert name.
     * @param description The alert description.
     */
    public Alert(String name, String description) {
        this(name, description, -1, null);
    }


    public Alert(String name, String description, Metric.Type metricType) {
        this(name, description, -1, metricType);
    }

    /**
     * Constructor specifying all values; a null metric type defaults to AVERAGE.
     *
     * @param name        The alert name.
     * @param description The alert description.
     * @param lastModified record version
     * @param metricType the metric type, or null for AVERAGE
     */
        public Alert(String name, String description, long lastModified, Metric.Type metricType)  {

        if (name == null) {
            throw new IllegalArgumentException();
        }
        else if (description == null) {
            throw new IllegalArgumentException();
        }

        // Null falls back to AVERAGE so metricTypeOrdinal is always a valid ordinal after
        // construction.
        Metric.Type mt = metricType != null ? metricType : Metric.Type.AVERAGE;
        
        this.name = name;
        this.description = description;
        this.lastModified = lastModified;
        metricTypeOrdinal = mt.ordinal();

    }

    /**
     * Determines whether the specified object has the same state as this Alert.
     *
     *
     * @param other The other alert instance to check for equality.
     */
    public final boolean matches(final Alert other) {

        if (this == other) {
            return true;
        }
        else if (other == null) {
            return false;
        }

        // The version is compared first, so two alerts with identical content but different
        // lastModified never match.
        if (lastModified != other.lastModified) {
            return false;
        }
        else if (metricTypeOrdinal != other.metricTypeOrdinal) {
            return false;
        }
        else if (!name.equals(other.name)) {
            return false;
        }
        else if (!description.equals(other.description)) {
            return false;
        }
        else if (!actionMap.equals(other.actionMap)) {
            return false;
        }
        else if (!triggers.equals(other.triggers)) {
            return false;
        }

        return true;
    }

    public long getFlags() {
        // Bit 1 is always set; bit 2 is added only when the alert has triggers, giving 1 when
        // disabled and 3 when enabled.
        return (!isEnabled() ? 1L : 3L);
    }

    /**
     * Determines the data of this meta data item.
     *
     * @return The kind of meta data this item represents.
     */
    public INodeMetaDataItem.Type getType() {
        return Type.ALERT;
    }

    public int getMetricTypeOrdinal() {
        return metricTypeOrdinal;
    }

    public Metric.Type getMetricType() {
        return METRIC_TYPES[metricTypeOrdinal];
    }


    public String getDisplayName() {
        return "Alert";
    }

    /**
     * Retrieves the name of this alert.
     *
     * @return The alert name.
     */
    public String getName() {
        return name;
    }

    /**
     * Null is not rejected here, although the constructor rejects it; a null name would make
     * hashCode and matches throw.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Retrieves the description of this alert.
     *
     * @return The alert description.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Enabled depends only on triggers; actions have no effect on it.
     */
    public boolean isEnabled() {
        return !triggers.isEmpty();
    }


    public Collection<AbstractAlertAction> getActions() {
        // This is the live view of the map, so removing through it removes actions from this
        // alert.
        return actionMap.values();
    }


    public AbstractAlertAction getAction(AbstractAlertAction.Type type){
        return actionMap.get(type.name());
    }

    public void setActionForType(AbstractAlertAction.Type type, AbstractAlertAction action){
        if(action == null) {
            actionMap.remove(type.name());
        }
        else {
            // The map key must equal the type name of the action stored under it; getAction and
            // the JSON casts depend on this.
            if(!action.getType().name().equals(type.name())) {
                throw new IllegalArgumentException("Action type " + action.getType().name() +
                        " does not match required type " + type.name());
            }

            actionMap.put(type.name(), action);
        }
    }

    public boolean addTriggerType(final AlertTriggerType triggerType) {
        return triggers.add(triggerType.name());
    }


    public boolean removeTriggerType(final AlertTriggerType triggerType) {
        return triggers.remove(triggerType.name());
    }


    public boolean isTriggeredBy(final AlertTriggerType triggerType) {
        return triggers.contains(triggerType.name());
    }


    public boolean isTriggeredBy(StatusChangeEvent event) {
        // Throws IllegalArgumentException for non-alertable events, such as green arriving from a
        // status other than yellow or red; check with AlertTriggerType.isAlertable first.
        return isTriggeredBy(AlertTriggerType.getType(event));
    }

    /**
     * Call this after deserialization, before reading the metric type.
     */
    public final void fixPostSerializationIfNeeded() {

        // if false then the serialized form had no metric type ordinal
        if (!serializedAfterMetricTypeOrdinalWasAdded) {
            metricTypeOrdinal = AVERAGE_ORDINAL;           
        }
    }



    /**
     * Will be true if this alert has the same properties as the specified object,
     * including last modified and metric type.
     */
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }
        else if (!(o instanceof Alert)) {
            return false;
        }

        final Alert other = (Alert) o;

        if (!matches(other)) {
            return false;
        }

        return true;
    }


    /**
     * Calculates the hash code for the instance.
     *
     * @return The instance hash code.
     */
    public int hashCode() {
        int result;
        result = name.hashCode();
        result = 29 * result + description.hashCode();
        result = 29 * result + actionMap.hashCode();
        result = 29 * result + triggers.hashCode();
        // The ordinal is spread before mixing; for example, ordinal 1 contributes 1 + 8192 = 8193.
        result = 29 * result + (metricTypeOrdinal + (metricTypeOrdinal << 13));
        result = 29 * result + (int) (lastModified ^ (lastModified >>> 32));
        return result;
    }


    public String toString() {

        return "Alert{" +
                "name=\"" + name + '"' +
                ",desc=\"" + description + '"' +
                ",type='" + METRIC_TYPES[metricTypeOrdinal].getKey() + '\'' +
                '}';
    }


    public final String toGroovyDsl() {

        final StringBuilder sb = new StringBuilder();

        sb.append("name:\"").append(GroovyUtil.escapeForScriptBinding(name)).append("\", ");

        if (!StringHelper.isEmpty(description)) {
            sb.append("description:\"").append(GroovyUtil.escapeForScriptBinding(description)).append("\", ");
        }

        // Each trigger is written as an on_<shortName> flag before the actions, so the output
        // lists every trigger, true or false.
        AlertTriggerType.appendGroovyDsl(sb, triggers);

        // Actions follow HashMap iteration order, so their order in the DSL output is not fixed.
        for(final AbstractAlertAction alertAction : this.getActions()) {
            alertAction.appendGroovyDsl(sb);
        }

        return sb.toString();
    }


    public void writeJson(Writer output, JsonSerialization.Context context) throws IOException {

        output.append('{');
        JsonUtil.write(output, "name", name);
        output.append(',');
        JsonUtil.write(output, "description", description);

        output.append(',');
        writeTrigger(output, "alert_on_red", AlertTriggerType.STATUS_CHANGE_TO_RED);
        output.append(',');
        writeTrigger(output, "alert_on_yellow", AlertTriggerType.STATUS_CHANGE_TO_YELLOW);
        output.append(',');
        writeTrigger(output, "alert_on_green", AlertTriggerType.STATUS_CHANGE_TO_GREEN);
        output.append(',');
        writeTrigger(output, "alert_on_no_data", AlertTriggerType.STATUS_CHANGE_TO_NO_RECENT_DATA);

        output.append(',');
        AbstractAlertAction action = getAction(AbstractAlertAction.Type.SNMP);
        JsonUtil.write(output, "use_snmp", action != null && action.isEnabled());

        output.append(',');
        action = getAction(AbstractAlertAction.Type.SMTP);
        JsonUtil.write(output, "use_smtp", action != null && action.isEnabled());

        output.write(',');
        JsonUtil.writeKey(output, "smtp_addresses");
        // The cast relies on setActionForType having stored an SmtpAlertAction under the SMTP key.
        // A missing action writes "".
        appendCollection(output, action==null ? null : ((SmtpAlertAction)action).getAddresses());

        output.append(',');
        JsonUtil.writeKey(output, "scripts");
        action = getAction(AbstractAlertAction.Type.SCRIPT);
        appendCollection(output, action==null ? null : ((ScriptAlertAction)action).getScripts());

        output.append('}');
    }


    protected void writeTrigger(final Writer output, final String key, final AlertTriggerType trigger) throws IOException {
        JsonUtil.writeKey(output, key);
        // Writes a bare true or false with no quotes.
        output.write(String.valueOf(isTriggeredBy(trigger)));
    }


    /**
     * Writes a single quoted string, not a JSON array. Values are trimmed and joined with commas,
     * empty ones are skipped, and values are escaped for JSON; for example [" a ", "", "b"] becomes "a,b".
     */
    public static void appendCollection(final Writer output, final Collection<String> addressOrScriptCollection) throws IOException {

        if (addressOrScriptCollection == null) {
            output.write("\"\"");
            return;
        }

        boolean first = true;

        output.append('"');

        for (final String element : addressOrScriptCollection) {

            if (!StringHelper.isEmpty(element)) {

                if (!first) {
                    output.append(',');
                }
                else {
                    first = false;
                }

                appendEscaped(output, element.trim());
            }
        }

        output.append('"');
    }

    private static void appendEscaped(final Writer output, final String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                output.append('\\').append(c);
            }
            else if (c < 0x20) {
                output.append(String.format("\\u%04x", (int) c));
            }
            else {
                output.append(c);
            }
        }
    }

}
