package com.melsaro.diagnostics.client.solution.enterprise.navigation;

import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.testing.TestingMethod;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Stack;

import junit.framework.Assert;

/**
 * Tracks observed context of user navigation through screens. In this case what
 * context means is that as we drill down into an application we need to
 * represent that are drill down navigation. Drill down navigation is defined as
 * navigation that narrows the scope of the returned data as well as targets
 * that are the same scope but switch the screen to another - a nice mental
 * model to consider this in is the profile screen (scope is refined) and
 * dashboard screen (scope shifts to detail the discretized data of the previous
 * screen).
 */
public class ContextStack implements SolutionElement {

	/**
	 * Simple manipulated stack that contains the screen context hierarchy, the
	 * bottom of the stack is numerically lowest and the top of the stack is
	 * highest. The lowest screen is assumed to be the highest scope (e.g. CI),
	 * the next screen is expected to be a lower scope (e.g. script) etc.
	 */
	private final Stack<Feature> context = new Stack<Feature>();

	/**
	 * Create an instance of the context stack class.
	 */
	public ContextStack() {

	}

	/**
	 * Push feature onto the context stack. The context stack is internal and
	 * should not be manipulated outside of this class as it tracks non obvious
	 * to the outside state.
	 * 
	 * @param toPush The feature to push.
	 * 
	 * @return Pushed feature.
	 */
	public Feature push(Feature toPush) {
		// Just before we push the current screen - make sure that it is
		// deactivated
		if (false == context.isEmpty()) {
			// Only one feature is active at a time: the current top is deactivated before the new
			// one is activated.
			Feature top = context.peek();
			top.deactivate();
		}

		// We now activate the screen post the previous screen being deactivated
		toPush.activate();

		// Returns the feature just pushed, as Stack.push does.
		return context.push(toPush);
	}

	/**
	 * Pop the top of the context stack and return it. The popped feature is
	 * deactivated, and disposed if other features remain on the stack.
	 * 
	 * @return Top feature of the stack.
	 */
	public Feature pop() {
		if (context.isEmpty()) {
			// Popping an empty stack returns null instead of throwing EmptyStackException.
			return null;
		}

		// Pop the feature!
		Feature popped = context.pop();
		// Now deactivate the feature popped
		popped.deactivate();

		// If the stack still contains features then dispose the feature
		// that we're
		// popping
		if (context.isEmpty() == false) {
			// The bottom feature is deactivated but not disposed when popped, so the last
			// remaining feature is never disposed here.
			popped.dispose();
		}

		return popped;
	}

	/**
	 * Remove all features from the context stack. All but the bottom feature
	 * are disposed; the bottom feature is deactivated and popped. The returned
	 * stack is not at any particular screen.
	 */
	public void dispose() {
		// Dispose from top
		// Deactivate the bottom
		ListIterator<Feature> features = context.listIterator(context.size());

		// Iterates from top to bottom, so higher (narrower) features are disposed before the ones
		// beneath them.
		while (features.hasPrevious()) {
			Feature curFeature = features.previous();

			if (features.hasPrevious() == true) {
				// There are other features on the stack that we should dispose
				// of
				curFeature.dispose();
				// Removes through the iterator, so the stack shrinks without disturbing the
				// traversal.
				features.remove();
			} else {
				// This is the first feature - just deactivate it and pop it off
				curFeature.deactivate();
				// The bottom feature is deactivated here and again inside pop(); pop() does not
				// dispose it because the stack is then empty.
				this.pop();
			}
		}

		return;
	}

	/**
	 * Return the current top screen of the stack but do not pop it. Null is
	 * returned if the stack is currently empty.
	 * 
	 * @return Current top screen of the stack.
	 */
	public Feature peek() {
		// Unlike Stack.peek, an empty stack gives null instead of an exception.
		return context.isEmpty() ? null : context.peek();
	}

	/**
	 * Return true if the stack is empty and no features have been added.
	 * 
	 * @return if stack is empty.
	 */
	public boolean isEmpty() {
		return context.isEmpty();
	}

	/**
	 * Return the size of the stack.
	 * 
	 * @return int greater than or equal to 0.
	 */
	public int size() {
		return context.size();
	}

	/**
	 * Active the current context feature. This is really just a pass through.
	 */
	public void activateCurrentContext() {
		// If the stack is empty there is nothing to activate
		if (false == context.isEmpty()) {
			Feature top = context.peek();
			// Re-activates the top without changing the stack. Nothing happens when the stack is
			// empty.
			top.activate();
		}
	}

	/**
	 * Return the bottom most feature in the cotnext, or null if the context is
	 * empty. There is an assumption by API design that this feature is the most
	 * general screen e.g. topology.
	 * 
	 * @return Bottom most feature.
	 */
	public Feature getTopLevelFeature() {
		// Index 0 is the bottom of the Stack, the first feature pushed.
		return context.isEmpty() ? null : context.get(0);
	}

	/**
	 * Return an iterator over the context in the stack. The iterator returned
	 * iterates in order from bottom to top.
	 * 
	 * @return iterator over the context.
	 */
	public Iterator<Feature> getContextIterator() {
		// Vector order runs from the bottom to the top of the stack.
		return context.iterator();
	}

	/**
	 * Assert that the current feature is presumed target. This is used by the
	 * test framework.
	 * 
	 * @param presumedTarget The optimisically expected screen to be at.
	 */
	@TestingMethod
	void assertAtTarget(Target presumedTarget) {
		// Uses Stack.peek directly, so calling this on an empty stack throws EmptyStackException.
		Feature curFeature = context.peek();

		Target actualTarget = curFeature.getTarget();

		// Compares with equals on Target, reporting both the expected and the actual target on
		// mismatch.
		Assert.assertEquals("Expected to be at " + presumedTarget + ". Actually at: " + actualTarget, presumedTarget,
		    actualTarget);
	}

}
