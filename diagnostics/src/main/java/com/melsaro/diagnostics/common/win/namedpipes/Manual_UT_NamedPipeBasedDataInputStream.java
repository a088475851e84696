/*
 * Runs a manual end-to-end check of NamedPipeBasedDataInput over a real Windows named pipe. The
 * Consumer thread creates the server end, releases startSignal, waits for a client and then parses
 * length-prefixed records through NamedPipeBasedDataInput. The Producer thread waits on that
 * signal, opens the client end and writes buffers that DataGenerator fills with records, so record
 * boundaries fall anywhere inside a message. Each record is a length byte followed by that many
 * copies of one sequence value. A record of length 1 holding END_OF_MESSAGE stops the consumer,
 * which then prints the throughput.
 */
package com.melsaro.diagnostics.common.win.namedpipes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import junit.framework.Assert;
import junit.framework.TestCase;

public class Manual_UT_NamedPipeBasedDataInputStream extends TestCase {
 
  /**
   * The consumer counts this down once the server pipe exists, so the producer's OPEN_EXISTING
   * call does not run before the pipe is created.
   */
  static CountDownLatch startSignal = new CountDownLatch(1);
  static String pipeName = "\\\\.\\pipe\\utestpipe";
  
  public void testProducerConsumer() throws InterruptedException {
    Thread consumerThread = new Thread(new Consumer());
    Thread producerThread = new Thread(new Producer());
    
    // Holds the first error that escapes the consumer thread, such as the AssertionFailedError
    // from a failed validation, so the test thread can report it after joining.
    final Throwable[] consumerFailure = new Throwable[1];
    consumerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        consumerFailure[0] = e;
      }
    });
    
    consumerThread.start();
    producerThread.start();
    
    // Both threads are joined; the consumer ends once it reads the end marker or fails validation.
    producerThread.join();
    consumerThread.join();
    
    if(consumerFailure[0] != null) {
      fail("Consumer failed: " + consumerFailure[0]);
    }
  }
  
  static class Consumer implements Runnable {
    int serverPipeHandle;
    
    protected void consume() {
      // The capacity of 400 exceeds the largest message the producer sends (254 bytes); records
      // span messages, so parsing relies on the input's buffering across reads.
      NamedPipeBasedDataInput is = new NamedPipeBasedDataInput(serverPipeHandle, 400);
      
      long totalBytes = 0;
      long ts = System.currentTimeMillis();
      
      while(true) {
        try {
          byte n = is.readByte();
          // Counts the length byte plus the payload, so the throughput covers every byte read, the
          // end record included.
          totalBytes += n+1;
          byte[] b = new byte[n];
          is.readFully(b);
          // Real payloads only hold sequence values 0 to 125, so a one-byte record holding 127 can
          // only be the end marker.
          if(b.length == 1 && b[0] == DataGenerator.END_OF_MESSAGE) {
            long delta = System.currentTimeMillis() - ts;
            
            float tput = (float)(totalBytes / 1024.00) / (float)(delta / 1000.0);
            
            System.out.println("Throughput: " + tput + "KB/s");
            
            break;
          }
          
          // Assert.fail throws in this thread; the uncaught-exception handler records it for the
          // test method.
          if(!DataGenerator.verify(n, b)) {
          Assert.fail("Data validation failed");  
          }
          
        } catch (IOException e) {
          // After an IOException is printed, the loop goes on to the next read.
          e.printStackTrace();
        }
      }
    }
    
    @Override
    public void run() {
      System.out.println("Starting Consumer");
      // Message-type pipe in message read mode with a 1024-byte input buffer; the producer writes
      // each buffer as one message.
      serverPipeHandle = NPNative.createNamedPipe(
          pipeName,
          NPNative.PIPE_ACCESS_DUPLEX,
          NPNative.PIPE_TYPE_MESSAGE | NPNative.PIPE_READMODE_MESSAGE | NPNative.PIPE_WAIT,
          NPNative.PIPE_UNLIMITED_INSTANCES, 
          0, 
          1024, 
          0, 
          0);
      
      if(-1 == serverPipeHandle) {
        System.out.println("CreatePipe failed ...");
        System.out.println("Get last error returned = " + NPNative.getLastError());
      }
      else
        System.out.println("CreatePipe succeeded, pipeHandle = " + serverPipeHandle);
      
      
      // Released even when creation failed, so the producer never waits forever and reports its
      // own CreateFile error instead.
      startSignal.countDown();;
    
      // With PIPE_WAIT and no overlapped structure, this blocks until the producer opens the
      // client end.
      if(NPNative.connectNamedPipe(serverPipeHandle, null )) {
        System.out.println("ConnectNamedPipe succeeded");
      } else {
        System.out.println("ConnectPipe failed ...");
        System.out.println("Get last error returned = " + NPNative.getLastError());
      }
      
      consume();
      NPNative.closeHandle(serverPipeHandle);
    }
  }
  
  static class Producer implements Runnable {
    int hPipe;

    protected void produce() {
      int[] bytesWritten = new int[1];
      DataGenerator dataGen = new DataGenerator();
      
      // Writes 250 messages of 5 to 254 bytes, 32,375 bytes in all; the generator keeps its state
      // between calls, so records continue from one message into the next.
      for(int i = 0; i < 250; i++) {
       
        byte[] writeBuffer = new byte[5 + i];
        
        dataGen.fillBuffer(writeBuffer);
        NPNative.writeFile(hPipe, writeBuffer, writeBuffer.length, bytesWritten, 0);
      }
      
      // Completes the last record that fillBuffer started, so the end marker follows on a record
      // boundary.
      byte[] writeBuffer = dataGen.getRest();
      boolean success = NPNative.writeFile(hPipe, writeBuffer, writeBuffer.length, bytesWritten, 0);
      
      // End record: length byte 1 followed by END_OF_MESSAGE (127).
      writeBuffer = new byte[2];
      writeBuffer[0] = 1;
      writeBuffer[1] = (byte)DataGenerator.END_OF_MESSAGE;
      
      success = NPNative.writeFile(hPipe, writeBuffer, writeBuffer.length, bytesWritten, 0);
      
       NPNative.FlushFileBuffers(hPipe);
     }
    
    @Override
    public void run() {
      
      try {
        // Waits until the consumer has created the server pipe.
        startSignal.await();
      } catch (InterruptedException e1) {
        e1.printStackTrace();
      }
      
      // client
      System.out.println("Starting Producer");
       hPipe = NPNative.createFile(
          pipeName, 
           NPNative.GENERIC_READ | NPNative.GENERIC_WRITE, 
          0,
          NPNative.OPEN_EXISTING, 
          0);
      
      if(hPipe == -1) {
        System.out.println("CreateFile failed: " + NPNative.getLastError());
        return;
      }
      
      
      produce();
      
      // The pause leaves the consumer time to read the final messages before the client handle is
      // closed.
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      
      NPNative.closeHandle(hPipe);
 
    }
    
  } 
 
  /**
   * The off_ prefix keeps JUnit 3 from running this method; it only prints generated buffers for
   * inspection.
   */
  public void off_testGen() {
    DataGenerator dg = new DataGenerator();
    
    for(int i = 0; i < 100; i++) {
      byte[] buffer = new byte[5+i]; 
      dg.fillBuffer(buffer);
      
      dump(buffer);
    }
    
  }
 
  
  /**
   * Produces the record stream. currentSize is the number of payload bytes still owed for the open
   * record, which lets a record continue in the next buffer.
   */
  static class DataGenerator {
    byte sequence = 0;
    int currentSize = 0;
    
    public static int MAX_MESSAGE_SIZE = 10;
    public static int MAX_SEQUENCE = 126;
    public static int END_OF_MESSAGE = MAX_SEQUENCE+1;
    
    /**
     * Example: with currentSize 0 and a drawn length of 3, a 5-byte buffer gets [3, s, s, s, L]; L
     * starts the next record, and its payload carries into the next call.
     */
    public void fillBuffer(byte[] buffer) {
      for(int i = 0; i < buffer.length; i++) {
     
        if(currentSize == 0) {
          Random r = new Random();;
          // nextInt(8) + 1 gives a payload length from 1 to 8.
          currentSize = r.nextInt(MAX_MESSAGE_SIZE-2) + 1;
          buffer[i] = (byte)currentSize;
          // Each record takes the next sequence value, which goes back to 0 on reaching 126, so
          // payloads only hold 0 to 125.
          sequence++;
          if(sequence >= MAX_SEQUENCE) {
            sequence = 0;
          }
        
         } else {
         buffer[i] = sequence;
         currentSize--;
       }
      }
    }
    
    /**
     * Returns exactly the payload bytes still owed for the open record and leaves currentSize at
     * 0; the array is empty when the last buffer ended on a record boundary.
     */
    public byte[] getRest() {
      byte[] buffer = new byte[currentSize];
      for(int i = 0; i < buffer.length; i++) {
        buffer[i] = sequence;
        currentSize--;
      }
       
      return buffer;
    }
    
    /**
     * A record passes when its length matches the count and every byte equals the first.
     */
    public static boolean verify(int count, byte[] buffer) {
      if(count != buffer.length) {
        System.out.println("count doesn't match buffer");
        return false;
      }
      
      for(int i = 1; i < buffer.length; i++) {
        if(buffer[0] != buffer[i]) {
          System.out.println("data doesn't match");
          return false;
        }
      }
     
      return true;
    }
  }


  /**
   * Prints a buffer as comma-separated signed byte values.
   */
  static void dump(byte[] b) {
    for(byte _b : b)
      System.out.print(_b + ",");
    
    System.out.println();
  }
  
  /**
   * Prints indices 0 to limit-1 with absolute gets, so the buffer's position is unchanged.
   */
  public static void dumpBuffer(ByteBuffer buffer) {
    for(int i = 0; i < buffer.limit(); i++) {
      System.out.print(buffer.get(i) + ", ");
    }
    System.out.println();
  }
  
  
}
