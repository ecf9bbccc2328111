package com.zentatro.audio2;

import com.zentatro.debug.DebugLog;
import de.dalvarix.usbaudio.library.NativeInterface;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Every method shares these static buffers, so calls into this class must not overlap or one
 * transfer's bytes overwrite another's.
 */
public final class UsbAudioControl {
   private static final byte[] paramBuffer = new byte[1];
   private static final byte[] sampleRateBuffer = new byte[3];
   private static final byte[] sampleRateReadBuffer = new byte[3];
   private static final byte[] volumeWriteBuffer = new byte[2];
   private static final byte[] volumeReadBuffer = new byte[2];
   /**
    * Default volume limits until readVolumeLimits replaces them; setVolumes maps its 0..1
    * fractions onto these ranges.
    */
   private static int maxInVolume = 5000;
   private static int minInVolume = 0;
   private static int maxOutVolume = 5000;
   private static int minOutVolume = 0;

   /**
    * Sends GET with request s (130 min, 131 max) for channel 0, or channel 1 when only hasVolumeChannel1 is
    * set. Returns min unchanged when the unit is null, has a negative unit id or has neither
    * control.
    */
   private static int readVolume(UsbAudioConfigurator obj, UnitDescriptor obj2, short s, int min) {
      int s2 = 512;
      if (!(obj2 == null || obj2.getUnitId() < 0)) {
         if (obj2.hasVolume || obj2.hasVolumeChannel1) {
            if (!obj2.hasVolume) {
               s2 = 513;
            }
            DebugLog.logDebug("usbEffects", "Getting Volume request: unitID: " + obj2.getUnitId() + " AC interface: " + obj.getControlInterface());
            // wIndex takes the unit ID in the high byte and the interface in the low byte, e.g.
            // unit 5, interface 0 gives 0x0500 = 1280.
            int val = (obj2.getUnitId() << 8) | obj.getControlInterface();
            byte[] bArr = volumeWriteBuffer;
            checkControlResult(UsbAudioConfigurator.nativeInterface.scheduleControlTransfer((short) 161, s, s2, val, bArr, bArr.length, 800));
            try {
               Thread.sleep(10, 0);
            } catch (Exception ignored) {
            }
            int awaitControlTransferOrCancel = NativeInterface.awaitControlTransferOrCancel(UsbAudioConfigurator.nativeInterface);
            byte[] bArr2 = volumeReadBuffer;
            Arrays.fill(bArr2, 0, bArr2.length, (byte) 0);
            // The reply is read only after a zero await result; on failure the zero-filled buffer
            // is ignored and min stays as passed in.
            if (awaitControlTransferOrCancel == 0) {
               UsbAudioConfigurator.nativeInterface.getLastScheduledControlTransferResult(bArr2, bArr2.length);
               // The high byte is not masked, so the value is sign-extended: bytes 0x00, 0xF0 give
               // 0xF000 = -4096.
               min = (bArr2[1] << 8) | (bArr2[0] & 255);
               DebugLog.logDebug("USBAudioSetup", "Raw value reading volume: " + min + " b0: " + ((int) bArr2[0]) + "b1: " + ((int) bArr2[1]));
            } else {
               DebugLog.logErrorMessage("USBAudioSetup", "failed to get volume");
            }
            try {
               Thread.sleep(50, 0);
            } catch (Exception ignored2) {
            }
         }
      }
      // Results below -5000 are raised to -5000.
      return min < -5000 ? -5000 : min;
   }

   private static int decodeUInt24(byte[] bArr) {
      // Little-endian 24-bit, e.g. 48000 = 0x00BB80 is stored as 0x80, 0xBB, 0x00.
      return ((bArr[2] & 255) << 16) | ((bArr[1] & 255) << 8) | (bArr[0] & 255);
   }

   private static void checkFrequencyReply(int i) {
      // 3 is the only accepted result, matching the three-byte frequency payload.
      if (i != 3) {
         throw sneakyThrow(new Exception("Error return code from native interface: " + i));
      }
   }

   /**
    * Sets, then reads back, the sampling frequency on endpoint i2. Only the low 24 bits of i are
    * sent.
    */
   private static void writeSampleRate(int i, int i2) {
      int i3 = 0;
      byte[] bArr = sampleRateBuffer;
      bArr[2] = (byte) (i >> 16);
      bArr[1] = (byte) (i >> 8);
      bArr[0] = (byte) (i & 255);
      DebugLog.logErrorMessage("usbEffects", "Setting frequency: " + decodeUInt24(bArr) + "on endpoint " + i2);
      int i4 = UsbAudioConfigurator.nativeInterface.syncControlTransfer((short) 34, (short) 1, 256, i2, bArr, 3, 800);
      // The set is tried up to 11 times in all, 20 ms apart, before a non-3 result throws.
      while (i4 != 3 && i3 < 10) {
         DebugLog.logErrorMessage("usbEffects", "Initial return setting sample rate: " + i4 + ", retrying");
         try {
            Thread.sleep(20, 0);
         } catch (Exception ignored) {
         }
         i4 = UsbAudioConfigurator.nativeInterface.syncControlTransfer((short) 34, (short) 1, 256, i2, bArr, 3, 800);
         i3++;
      }
      checkFrequencyReply(i4);
      try {
         Thread.sleep(50, 0);
      } catch (Exception ignored) {
      }
      byte[] bArr2 = sampleRateReadBuffer;
      int i5 = UsbAudioConfigurator.nativeInterface.syncControlTransfer((short) 162, (short) 129, 256, i2, bArr2, 3, 800);
      // The read-back is retried once and is then held to the same result of 3.
      if (i5 != 3) {
         DebugLog.logErrorMessage("usbEffects", "Initial return : " + i5 + " getting sample rate, retrying");
         try {
            Thread.sleep(20, 0);
         } catch (Exception ignored2) {
         }
         i5 = UsbAudioConfigurator.nativeInterface.syncControlTransfer((short) 162, (short) 129, 256, i2, bArr2, 3, 800);
      }
      checkFrequencyReply(i5);
      try {
         Thread.sleep(50, 0);
      } catch (Exception ignored3) {
      }
      DebugLog.logErrorMessage("usbEffects", "Got freq: " + decodeUInt24(bArr2));
   }

   /**
    * Writes value 0 to the AGC control on the input unit: channel 0 when hasAutoGain is set,
    * otherwise channels 1 and 2 as their flags allow.
    */
   public static void applyDefaults(UsbAudioConfigurator obj) {
      UnitDescriptor obj2 = obj.getInputUnit();
      if (obj2 != null && obj2.getUnitId() >= 0) {
         if (obj2.hasAutoGain) {
            setAgc(obj, 1792, obj2.getUnitId());
         } else {
            if (obj2.hasVolumeChannel2) {
               setAgc(obj, 1793, obj2.getUnitId());
            }
            if (obj2.hasAutoGainChannel2) {
               setAgc(obj, 1794, obj2.getUnitId());
            }
         }
      }
   }

   /**
    * Input volume is always set when an input unit exists; output units only when z is true.
    */
   public static void setVolumes(UsbAudioConfigurator obj, float f, float f2, boolean z) {
      UnitDescriptor obj2 = obj.getInputUnit();
      if (obj2 != null) {
         setVolumeInRange(obj, obj2, minInVolume, maxInVolume, f);
      }
      if (z) {
         Iterator<UnitDescriptor> it = obj.getOutputUnits().iterator();
         while (it.hasNext()) {
            setVolumeInRange(obj, it.next(), minOutVolume, maxOutVolume, f2);
         }
      }
   }

   public static void setSelector(UsbAudioConfigurator obj, int i) {
      UnitDescriptor obj2 = UsbAudioConfigurator.selectorUnit;
      if (obj2 != null) {
         int index = obj2.getUnitId();
         DebugLog.logDebug("usbEffects", "Setting Selector request: unitID: " + index + " AC interface: " + obj.getControlInterface());
         // The unit ID is masked to one byte before going into the high byte of wIndex.
         int val = obj.getControlInterface() | ((index << 8) & 65280);
         byte[] bArr = paramBuffer;
         bArr[0] = (byte) i;
         DebugLog.logDebug("usbEffects", "Setting Selector request: 1 value: 0 index: " + val + " param: " + ((int) bArr[0]));
         checkControlResult(UsbAudioConfigurator.nativeInterface.scheduleControlTransfer((short) 33, (short) 1, 0, val, bArr, bArr.length, 800));
         try {
            Thread.sleep(10, 0);
         } catch (Exception ignored) {
         }
         if (NativeInterface.awaitControlTransferOrCancel(UsbAudioConfigurator.nativeInterface) != 0) {
            DebugLog.logDebug("usbEffects", "Failed to set Selector ");
         }
         try {
            Thread.sleep(20, 0);
         } catch (Exception ignored2) {
         }
      }
   }

   private static void setAgc(UsbAudioConfigurator obj, int i, int i2) {
      DebugLog.logDebug("usbEffects", "Setting AGC request: unitID: " + i2 + " AC interface: " + obj.getControlInterface());
      int val = obj.getControlInterface() | ((i2 << 8) & 65280);
      byte[] bArr = paramBuffer;
      bArr[0] = 0;
      DebugLog.logDebug("usbEffects", "Setting AGC request: 1 value: " + i + " index: " + val + " param: " + ((int) bArr[0]));
      checkControlResult(UsbAudioConfigurator.nativeInterface.scheduleControlTransfer((short) 33, (short) 1, i, val, bArr, bArr.length, 800));
      try {
         Thread.sleep(10, 0);
      } catch (Exception ignored) {
      }
      if (NativeInterface.awaitControlTransferOrCancel(UsbAudioConfigurator.nativeInterface) != 0) {
         DebugLog.logDebug("usbEffects", "Failed to set AGC ");
      }
      try {
         Thread.sleep(20, 0);
      } catch (Exception ignored2) {
      }
   }

   /**
    * A channel 0 volume control takes precedence; channels 1 and 2 are written only when it is
    * absent.
    */
   private static void setVolumeInRange(UsbAudioConfigurator obj, UnitDescriptor obj2, int i, int i2, float f) {
      if (obj2 != null && obj2.getUnitId() >= 0) {
         if (obj2.hasVolume) {
            writeVolume(obj, obj2, i, i2, f, 512);
            return;
         }
         if (obj2.hasVolumeChannel1) {
            writeVolume(obj, obj2, i, i2, f, 513);
         }
         if (obj2.hasVolumeChannel2) {
            writeVolume(obj, obj2, i, i2, f, 514);
         }
      }
   }

   private static void writeVolume(UsbAudioConfigurator obj, UnitDescriptor obj2, int i, int i2, float f, int i3) {
      if (obj2 != null && obj2.getUnitId() >= 0) {
         int index = obj2.getUnitId();
         int val = (index << 8) | obj.getControlInterface();
         byte[] bArr = volumeWriteBuffer;
         // Linear map of f onto i..i2, e.g. 0..5000 with f = 0.5 gives 2500, sent as 0xC4, 0x09.
         int i4 = (int) (i + ((i2 - i) * f));
         DebugLog.logDebug("usbEffects", "Setting Vol request: unitID: " + index + " AC interface: " + obj.getControlInterface() + " to value: " + f + " = " + i4 + "(" + i + "," + i2 + ")");
         bArr[0] = (byte) (i4 & 255);
         bArr[1] = (byte) ((i4 >> 8) & 255);
         DebugLog.logDebug("usbEffects", "Setting b0: " + ((int) bArr[0]) + " b1: " + ((int) bArr[1]));
         checkControlResult(UsbAudioConfigurator.nativeInterface.scheduleControlTransfer((short) 33, (short) 1, i3, val, bArr, bArr.length, 800));
         try {
            Thread.sleep(10, 0);
         } catch (Exception ignored) {
         }
         // A failed await is retried once after 100 ms; a second failure throws.
         if (NativeInterface.awaitControlTransferOrCancel(UsbAudioConfigurator.nativeInterface) != 0) {
            try {
               Thread.sleep(100, 0);
            } catch (Exception ignored2) {
            }
            checkControlResult(NativeInterface.awaitControlTransferOrCancel(UsbAudioConfigurator.nativeInterface));
         }
         byte[] bArr2 = volumeReadBuffer;
         Arrays.fill(bArr2, 0, bArr2.length, (byte) 0);
         // The read-back is only logged; a failure here does not throw unless scheduling fails.
         checkControlResult(UsbAudioConfigurator.nativeInterface.scheduleControlTransfer((short) 161, (short) 129, i3, val, bArr2, bArr2.length, 800));
         try {
            Thread.sleep(10, 0);
         } catch (Exception ignored3) {
         }
         if (NativeInterface.awaitControlTransferOrCancel(UsbAudioConfigurator.nativeInterface) == 0) {
            UsbAudioConfigurator.nativeInterface.getLastScheduledControlTransferResult(bArr2, bArr2.length);
            DebugLog.logDebug("USBAudioSetup", "Read In volume back:" + ((bArr2[1] << 8) | (bArr2[0] & 255)));
         } else {
            DebugLog.logDebug("USBAudioSetup", "failed to get In volume");
         }
         try {
            Thread.sleep(50, 0);
         } catch (Exception ignored4) {
         }
      }
   }

   /**
    * Sends SET with a one-byte 0 payload to control i of the unit (256, 257 or 258 from the
    * callers).
    */
   private static void setMute(UsbAudioConfigurator obj, UnitDescriptor obj2, int i, String str) {
      DebugLog.logDebug("usbEffects", "Setting " + str + " Mute request: unitID: " + obj2.getUnitId() + " AC interface: " + obj.getControlInterface());
      int val = obj.getControlInterface() | ((obj2.getUnitId() << 8) & 65280);
      byte[] bArr = paramBuffer;
      bArr[0] = 0;
      DebugLog.logDebug("usbEffects", "Setting " + str + " Mute request: 1 value: " + i + " index: " + val + " param: " + ((int) bArr[0]));
      checkControlResult(UsbAudioConfigurator.nativeInterface.scheduleControlTransfer((short) 33, (short) 1, i, val, bArr, bArr.length, 800));
      try {
         Thread.sleep(10, 0);
      } catch (Exception ignored) {
      }
      if (NativeInterface.awaitControlTransferOrCancel(UsbAudioConfigurator.nativeInterface) != 0) {
         try {
            Thread.sleep(100, 0);
         } catch (Exception ignored2) {
         }
         checkControlResult(NativeInterface.awaitControlTransferOrCancel(UsbAudioConfigurator.nativeInterface));
      }
      try {
         Thread.sleep(50, 0);
      } catch (Exception ignored3) {
      }
   }

   /**
    * Sends the mute-class writes on input and, when z is true, output units before reading the
    * volume limits.
    */
   public static void readVolumeLimits(UsbAudioConfigurator obj, boolean z) {
      UnitDescriptor obj2 = obj.getInputUnit();
      int h = obj.getInputUnitId();
      if (obj2 != null && h >= 0) {
         if (obj2.hasMute) {
            setMute(obj, obj2, 256, "In");
         } else {
            if (obj2.hasMuteChannel1) {
               setMute(obj, obj2, 257, "In");
            }
            if (obj2.hasMuteChannel2) {
               setMute(obj, obj2, 258, "In");
            }
         }
      }
      if (z) {
         Iterator<UnitDescriptor> it = obj.getOutputUnits().iterator();
         while (it.hasNext()) {
            UnitDescriptor next = it.next();
            int index = next.getUnitId();
            // The null check runs after next.getUnitId(), so a null entry would already have
            // thrown.
            if (!(next == null || index < 0)) {
               if (next.hasMute) {
                  setMute(obj, next, 256, "Out");
               } else {
                  if (next.hasMuteChannel1) {
                     setMute(obj, next, 257, "Out");
                  }
                  if (next.hasMuteChannel2) {
                     setMute(obj, next, 258, "Out");
                  }
               }
            }
         }
      }
      int readVolume = readVolume(obj, obj.getInputUnit(), (short) 130, 0);
      minInVolume = readVolume;
      DebugLog.logDebug("usbEffects", "Got min in vol: " + readVolume);
      int readVolume2 = readVolume(obj, obj.getInputUnit(), (short) 131, 5000);
      // The input maximum is never allowed below 5000.
      maxInVolume = readVolume2 < 5000 ? 5000 : readVolume2;
      DebugLog.logDebug("usbEffects", "Got max in vol: " + maxInVolume);
      // The output limits change only when z is true, so they keep their previous values
      // otherwise.
      if (z) {
         minOutVolume = averageMinVolume(obj);
         DebugLog.logDebug("usbEffects", "Got min out vol: " + minOutVolume);
         int averageMaxVolume = averageMaxVolume(obj);
         maxOutVolume = averageMaxVolume;
         DebugLog.logDebug("usbEffects", "Got max out vol: " + averageMaxVolume);
      }
   }

   private static int averageMaxVolume(UsbAudioConfigurator obj) {
      int i = 0;
      int i2 = 0;
      Iterator<UnitDescriptor> it = obj.getOutputUnits().iterator();
      while (it.hasNext()) {
         i2 += readVolume(obj, it.next(), (short) 131, 5000);
         i++;
      }
      // Integer mean of the units' maxima, with 5000 when there are no output units and a floor of
      // -16.
      int i3 = i > 0 ? i2 / i : 5000;
      return i3 < -16 ? -16 : i3;
   }

   private static void checkControlResult(int i) {
      if (i != 0) {
         // Any non-zero native result becomes an exception thrown without being declared, ending
         // the calling sequence.
         throw sneakyThrow(new Exception("Error return code from native interface: " + i));
      }
   }

   /**
    * z selects the output endpoint, otherwise the input endpoint.
    */
   public static void applySampleRate(UsbAudioConfigurator obj, boolean z) {
      int n = obj.getSampleRate();
      if (z) {
         writeSampleRate(n, obj.getOutEndpoint());
      } else {
         writeSampleRate(n, obj.getInEndpoint());
      }
   }

   private static int averageMinVolume(UsbAudioConfigurator obj) {
      int i = 0;
      int i2 = 0;
      Iterator<UnitDescriptor> it = obj.getOutputUnits().iterator();
      while (it.hasNext()) {
         i2 += readVolume(obj, it.next(), (short) 130, 0);
         i++;
      }
      // With no output units the sum of 0 is returned.
      return i > 0 ? i2 / i : i2;
   }

   // Throws a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
