/*
 * Fragment rule that always marks itself as collecting a call profile. It carries a name,
 * description, expiration count, until time, payload and Xvm flags and a condition expression,
 * mostly in fields inherited from FragmentRule. nextN and until map onto the inherited
 * expirationCount and expirationTime. The stream constructor reads fields in the order write emits
 * them. write subtracts the transient msDelta, zero until setDelta is called, from both
 * timestamps.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.rule.Expression;
import com.melsaro.diagnostics.common.data.rule.FragmentRule;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

public class CallProfileRule extends FragmentRule implements
        IWritable {

    private static final long serialVersionUID = -9041856048693654045L;

    public CallProfileRule(long lastModified,
                           String name,
                           String description,
                           int nextN,
                           long until,
                           Boolean collectingPayload,
                           Boolean collectingXvm,
                           Expression condition) {
        // Set first, so every rule built this way is a call-profile rule whatever the other
        // arguments are.
        this.collectingCallProfile = true;
        this.lastModified = lastModified;
        setName(name);
        setDescription(description);
        setNextN(nextN);
        setUntil(until);
        setCollectingPayload(collectingPayload);
        setCollectingXvm(collectingXvm);
        setConditions(condition);
    }

    public CallProfileRule(DataIn input) {
        collectingCallProfile = true;
        // An IOException partway through is printed and swallowed. The fields read so far stay
        // set, the rest keep their defaults, and the caller gets a partly filled rule instead of
        // an exception.
        try {
            input.readAndCheckVersion(this);
            lastModified = input.readLong();
            setName(input.readAnyString());
            setDescription(input.readAnyString());
            setNextN(input.readInt());
            setUntil(input.readMillisecondTimestamp());
            setCollectingPayload(input.readBoolean());
            setCollectingXvm(input.readBoolean());
            setConditions(Expression.readExpression(input));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Class<?> getWritableClass() {
        return getClass();
    }

    public void write(IWritable.DataOut output) throws IOException {
        output.writeCycloneVersion(1);
        // Both timestamps go out minus msDelta; for example, lastModified 10000 with a delta of
        // 2000 is written as 8000.
        output.writeLong(lastModified - msDelta, "lastModified");
        output.writeAnyString(getName(), "name");
        output.writeAnyString(getDescription(), "description");
        output.writeInt(getNextN(), "expirationCount");
        output.writeLong(getUntil() - msDelta, "until");
        output.writeBoolean(isCollectingPayload(), "collectingPayload");
        output.writeBoolean(isCollectingXvm(), "collectingXvm");
        // With no condition, an int 0 is written in the type slot in place of an expression.
        if (condition != null) {
            condition.write(output);
        } else {
            output.writeInt(0, "type");
        }
    }

    public String toString() {
        return "CallProfileRule [lastModified=" + lastModified
                + ", description=" + description
                + super.toString() + "]";
    }

    /**
     * nextN lives in the inherited expirationCount, which is also the label write gives it.
     */
    public int getNextN() {
        return expirationCount;
    }

    public void setNextN(int nextN) {
        expirationCount = nextN;
    }

    public long getUntil() {
        return expirationTime;
    }

    public void setUntil(long until) {
        this.expirationTime = until;
    }

    public void setDelta(long delta) {
        msDelta = delta;
    }

    public Boolean isCollectingXvm() {
        return collectingXvm;
    }

    public void setCollectingXvm(Boolean collectingXvm) {
        this.collectingXvm = collectingXvm;
    }

    public Boolean isCollectingPayload() {
        return collectingPayload;
    }

    public void setCollectingPayload(Boolean collectingPayload) {
        this.collectingPayload = collectingPayload;
    }

    public Expression getConditions() {
        return condition;
    }

    public void setConditions(Expression condition) {
        this.condition = condition;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Written by write after msDelta is subtracted.
     */
    public long lastModified;

    private String description;
    /**
     * Not restored by the stream constructor, so a rule read from a stream writes unshifted
     * timestamps until setDelta is called.
     */
    private transient long msDelta;
}
