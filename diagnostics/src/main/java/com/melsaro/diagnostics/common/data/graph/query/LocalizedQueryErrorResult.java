/*
 * Wraps a localized error as a query result that can only travel through the older Serializable
 * route: getOldSerializedObject returns the error itself, while the read constructor and write
 * both throw UnsupportedOperationException.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.error.LocalizedError;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.DataInput;
import java.io.IOException;
import java.io.Serializable;

public class LocalizedQueryErrorResult extends QueryResult
{
   private LocalizedError error;

   public LocalizedQueryErrorResult(LocalizedError pError)
   {
      error = pError;
   }
   
   /**
    * Takes a plain DataInput rather than IWritable.DataIn, and reads nothing from it before
    * throwing.
    */
   public LocalizedQueryErrorResult(DataInput input) throws IOException
   {
      throw new UnsupportedOperationException("LocalizedQueryErrorResult does not support IWritable");
   }

   public void write(IWritable.DataOut output) throws IOException
   {
      throw new UnsupportedOperationException("LocalizedQueryErrorResult does not support IWritable");
   }
   
   public LocalizedError getError()
   {
      return error;
   }


   @Override 
   public Serializable getOldSerializedObject() {
     return error;
   }

   @Override 
   public boolean isCollatable() {
     return false;
   }

   
}
