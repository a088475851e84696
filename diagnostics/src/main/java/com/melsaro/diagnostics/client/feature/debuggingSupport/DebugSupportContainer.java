/*
 * Registers the debugging components in a container parented to a Solution. DebugWindow is
 * registered unconditionally. Each of the four viewers is registered when its system property is
 * unset, or when it equals "true" ignoring case; for example, -Ddebug.HeapViewer=false leaves
 * HeapViewer out. The parent's registerEverythingElse runs last.
 */
package com.melsaro.diagnostics.client.feature.debuggingSupport;

import com.melsaro.diagnostics.client.solution.Solution;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.common.util.TypeSafePicoContainer;

public class DebugSupportContainer extends TypeSafePicoContainer<DebugSupport> implements SolutionElement
{
   public DebugSupportContainer(Solution parent)
   {
      super(parent);
   }

   @Override
   public void registerEverythingElse()
   {
      registerIfNeeded(DebugWindow.class);

      if ((null == System.getProperty("debug.QueryViewer")) || Boolean.getBoolean("debug.QueryViewer"))
      {
         registerIfNeeded(QueryViewer.class);
      }

      if ((null == System.getProperty("debug.MetricViewer")) || Boolean.getBoolean("debug.MetricViewer"))
      {
         registerIfNeeded(MetricViewer.class);
      }

      if ((null == System.getProperty("debug.HeapViewer")) || Boolean.getBoolean("debug.HeapViewer"))
      {
         registerIfNeeded(HeapViewer.class);
      }

      if ((null == System.getProperty("debug.LogViewer")) || Boolean.getBoolean("debug.LogViewer"))
      {
         registerIfNeeded(LogViewer.class);
      }

      super.registerEverythingElse();
   }
}
