package com.melsaro.opal.capture.inst;

import com.melsaro.opal.capture.proxy.Location;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Weaves the calls of {@code MethodCaptureProxy} around one method body:
 * <pre>
 * Object entry = MethodCaptureProxy.beforeInvocation(this or null, CaptureLocation.get(id));
 * try { body; MethodCaptureProxy.afterInvocation(null, entry, null) before each return }
 * catch (Throwable t) { MethodCaptureProxy.afterInvocation(t, entry); throw t; }
 * </pre>
 * A JDBC execute method taking its SQL passes it first: {@code beforeInvocation(sql, this, location)}.
 * A JDBC prepare method also calls {@code ObjectContextProxy.updatePrepareContext(location, statement, sql)}
 * with the statement it returns and the SQL it takes, before it returns.
 */
class CaptureMethodAdapter extends AdviceAdapter {

    private static final String PROXY = "com/melsaro/opal/capture/proxy/MethodCaptureProxy";
    private static final String BEFORE_SIG = "(Ljava/lang/Object;" + Location.SIG + ")Ljava/lang/Object;";
    private static final String AFTER_SIG = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V";
    private static final String AFTER_THROWN_SIG = "(Ljava/lang/Throwable;Ljava/lang/Object;)V";
    private static final String BEFORE_WITH_ARGUMENT_SIG = "(Ljava/lang/String;Ljava/lang/Object;" + Location.SIG + ")Ljava/lang/Object;";
    private static final String OBJECT_CONTEXT = "com/melsaro/opal/capture/proxy/ObjectContextProxy";
    private static final String PREPARE_SIG = "(" + Location.SIG + "Ljava/lang/Object;Ljava/lang/String;)V";

    /** SQL weaving of a JDBC execute method whose first argument is its SQL. */
    static final int SQL_ARGUMENT = 1;
    /** SQL weaving of a JDBC prepare method: its first argument is the SQL of the statement it returns. */
    static final int PREPARES_SQL = 2;

    private final int locationId;
    private final boolean isStatic;
    /** 0, {@link #SQL_ARGUMENT} or {@link #PREPARES_SQL}. */
    private final int sqlWeaving;
    private final Label tryStart = new Label();
    private final Label handler = new Label();
    private int entryLocal;

    CaptureMethodAdapter(MethodVisitor mv, int access, String name, String descriptor, int locationId, int sqlWeaving) {
        super(Opcodes.ASM9, mv, access, name, descriptor);
        this.locationId = locationId;
        this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
        this.sqlWeaving = sqlWeaving;
    }

    @Override
    protected void onMethodEnter() {
        if (sqlWeaving == SQL_ARGUMENT) {
            loadArg(0);
        }
        if (isStatic) {
            visitInsn(ACONST_NULL);
        } else {
            loadThis();
        }
        push(locationId);
        visitMethodInsn(INVOKESTATIC, CaptureLocation.INTERNAL_NAME, CaptureLocation.GET_METHOD, CaptureLocation.GET_SIG, false);
        visitMethodInsn(INVOKESTATIC, PROXY, "beforeInvocation", (sqlWeaving == SQL_ARGUMENT) ? BEFORE_WITH_ARGUMENT_SIG : BEFORE_SIG, false);
        entryLocal = newLocal(Type.getType(Object.class));
        storeLocal(entryLocal);
        visitLabel(tryStart);
    }

    @Override
    protected void onMethodExit(int opcode) {
        if (opcode == ARETURN && sqlWeaving == PREPARES_SQL) {
            dup();
            push(locationId);
            visitMethodInsn(INVOKESTATIC, CaptureLocation.INTERNAL_NAME, CaptureLocation.GET_METHOD, CaptureLocation.GET_SIG, false);
            swap();
            loadArg(0);
            visitMethodInsn(INVOKESTATIC, OBJECT_CONTEXT, "updatePrepareContext", PREPARE_SIG, false);
        }
        // a throw is reported by the handler that covers the whole body
        if (opcode != ATHROW) {
            visitInsn(ACONST_NULL);
            loadLocal(entryLocal);
            visitInsn(ACONST_NULL);
            visitMethodInsn(INVOKESTATIC, PROXY, "afterInvocation", AFTER_SIG, false);
        }
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        // visited last, so the method's own handlers come first in the exception table
        visitTryCatchBlock(tryStart, handler, handler, "java/lang/Throwable");
        visitLabel(handler);
        dup();
        loadLocal(entryLocal);
        visitMethodInsn(INVOKESTATIC, PROXY, "afterInvocation", AFTER_THROWN_SIG, false);
        throwException();
        super.visitMaxs(maxStack, maxLocals);
    }
}
