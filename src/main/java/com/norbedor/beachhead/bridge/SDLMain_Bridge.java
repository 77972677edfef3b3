/*
 * Provides audio output for native code through one shared static AudioTrack. Callers are expected
 * to call audioInit first, then audioWriteShortBuffer or audioWriteByteBuffer repeatedly, then
 * audioQuit. The write methods use the track without a null check. audioInit creates and starts
 * the track only when none exists, and audioQuit stops it, releases it and clears the field.
 * getContext hands native code the app's primary context.
 */
package com.norbedor.beachhead.bridge;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.norbedor.beachhead.core.AppCore;
import com.norbedor.beachhead.core.LogType;

// -------------------------------------------------------------------------------------------------------------------------------
// Java Bridge for SDL Main
// -------------------------------------------------------------------------------------------------------------------------------
public class SDLMain_Bridge
{
   private static String LOG_TAG = "SDLMain_Bridge";

   // Audio
   protected static AudioTrack mAudioTrack;
   protected static Thread    mAudioThread;

   // -------------------------------------------------------------------------------------------------------------------------------
   // SDL Audio API
   // -------------------------------------------------------------------------------------------------------------------------------
   public static int audioInit(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames)
   {
       // Returns 0 on success and -1 if the track could not be initialised. The minimum buffer in
       // bytes is rounded up to whole frames: with frameSize 4 and a 3530-byte minimum, (3530 + 3)
       // / 4 = 883 frames.
       int channelConfig = isStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
       int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
       // Bytes per frame are channels times bytes per sample, so 16-bit stereo gives 2 * 2 = 4 and
       // 8-bit mono gives 1.
       int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);
       
       AppCore.log(LogType.VERBOSE, LOG_TAG, "SDL audio: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit") + " " + (sampleRate / 1000f) + "kHz, " + desiredFrames + " frames buffer");
   
       // The buffer is never smaller than the minimum the device supports
       desiredFrames = Math.max(desiredFrames, (AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);
   
       // An existing track is reused as it is, so a repeat call keeps the earlier rate and format;
       // the closing log reports the track's actual settings, not the requested ones.
       if (mAudioTrack == null)
       {
          // AudioTrack takes the buffer size in bytes, hence frames times frameSize; stream mode
          // lets the write methods feed data continuously.
          mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, desiredFrames * frameSize, AudioTrack.MODE_STREAM);
   
           // The track may be created without an exception and still be invalid
           if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED)
           {
              AppCore.log(LogType.VERBOSE, LOG_TAG, "Failed during initialization of Audio Track");
              // Clearing the field lets a later audioInit attempt a fresh track.
              mAudioTrack = null;
              return -1;
           }
   
           // Playback starts at once, and in stream mode the track plays whatever the write
           // methods queue.
           mAudioTrack.play();
       }
   
       AppCore.log(LogType.VERBOSE, LOG_TAG, "SDL audio: got " + ((mAudioTrack.getChannelCount() >= 2) ? "stereo" : "mono") + " " + ((mAudioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit" : "8-bit") + " " + (mAudioTrack.getSampleRate() / 1000f) + "kHz, " + desiredFrames + " frames buffer");

       return 0;
   }
   
   /**
    * AudioTrack.write may accept only part of the array, so the loop advances by the count it
    * returns. Writing 1024 samples that are accepted as 600 and then 424 moves i from 0 to 600 to
    * 1024. A zero return sleeps 1 ms and retries, and a negative return logs and drops the rest of
    * the buffer.
    */
   public static void audioWriteShortBuffer(short[] buffer) 
   {
       for (int i = 0; i < buffer.length; ) 
       {
           int result = mAudioTrack.write(buffer, i, buffer.length - i);
           if (result > 0) 
           {
               i += result;
           } else if (result == 0) 
           {
               try 
               {
                   Thread.sleep(1);
               } catch(InterruptedException e) 
               {
                   // Retry the write
               }
           } else {
               AppCore.log(LogType.VERBOSE, LOG_TAG, "SDL audio: error return from write(short)");
               return;
           }
       }
   }

   /**
    * Uses the same partial-write loop as audioWriteShortBuffer, counted in bytes for 8-bit data.
    */
   public static void audioWriteByteBuffer(byte[] buffer) 
   {
       for (int i = 0; i < buffer.length; ) 
       {
           int result = mAudioTrack.write(buffer, i, buffer.length - i);
           if (result > 0) {
               i += result;
           } else if (result == 0)
           {
               try
               {
                   Thread.sleep(1);
               } catch(InterruptedException e) 
               {
                   // Retry the write
               }
           } else 
           {
               AppCore.log(LogType.VERBOSE, LOG_TAG, "SDL audio: error return from write(byte)");
               return;
           }
       }
   }

   public static void audioQuit()
   {
      // Does nothing when no track exists, so calling it twice or before audioInit has no effect;
      // clearing the field lets the next audioInit build a new track.
      if (mAudioTrack != null)
      {
         mAudioTrack.stop();
         mAudioTrack.release();
         mAudioTrack = null;
      }
   }
   
   /**
    * Exposes AppCore's primary context to native code that needs an Android Context.
    */
   public static Context getContext()
   {
      return AppCore.getPrimaryContext();
   }
   
   public static native void jniInit();
   public static native void jniDispose();
}
