/*
 * Base type for one step of an upgrade script, carried out by execute.
 */
package com.melsaro.diagnostics.common.upgrade;

import java.io.IOException;

public abstract class UpgradeCommand {
	public abstract void execute() throws IOException, Exception;
}
