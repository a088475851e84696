/*
 * Implements the fragment-instance listener with both completion callbacks left empty, so finished
 * fragments are ignored whether passed as a concrete node or an interface.
 */
package com.melsaro.diagnostics.probeservice;

import com.melsaro.diagnostics.ec.api.IFragmentInstanceListener;
import com.melsaro.diagnostics.ec.api.IFragmentNode;
import com.melsaro.diagnostics.ec.tree.FragmentInstanceNode;

public class FragmentAdapter implements IFragmentInstanceListener
{
	public void fragmentInstanceDone(FragmentInstanceNode rootFragment) {	}
	public void fragmentInstanceDone(IFragmentNode frag){}

}
