/*
 * Drives a USB audio device's controls (sampling frequency, mute, volume, automatic gain and the
 * selector) by sending control transfers through the native interface held statically on
 * UsbAudioConfigurator. Sample-rate transfers are synchronous; every other transfer is scheduled,
 * followed by a 10 ms pause, then awaited. Schedule failures and some await failures are rethrown
 * unchecked through sneakyThrow, while others are only logged. readVolumeLimits sends the mute
 * writes and fills the static min/max fields that setVolumes later maps gain fractions onto, so
 * setVolumes works with 0..5000 in both directions until readVolumeLimits has run. The static
 * buffers are reused by every call, so each reply is read before the next transfer overwrites it.
 */
package com.zentatro.audio2;

import com.zentatro.debug.DebugLog;
import de.dalvarix.usbaudio.library.NativeInterface;

import java.util.Arrays;
import java.util.Iterator;

public final class UsbAudioControl {
   /**
    * One-byte payload shared by setSelector, setAgc and setMute; each call rewrites byte 0 before
    * scheduling.
    */
   private static final byte[] paramBuffer = new byte[1];
   /**
    * Holds the frequency to send, little-endian in 3 bytes.
    */
   private static final byte[] sampleRateBuffer = new byte[3];
   private static final byte[] sampleRateReadBuffer = new byte[3];
   /**
    * Carries the two-byte little-endian volume written by writeVolume; readVolume also passes it
    * as the transfer buffer for its GET, then copies the reply into volumeReadBuffer.
    */
   private static final byte[] volumeWriteBuffer = new byte[2];
   private static final byte[] volumeReadBuffer = new byte[2];
   /**
    * Volume limits start at 0..5000; readVolumeLimits replaces the input pair on each call and the
    * output pair only when usbOutput is true.
    */
   private static int maxInVolume = 5000;
   private static int minInVolume = 0;
   private static int maxOutVolume = 5000;
   private static int minOutVolume = 0;

   /**
    * Sends GET with request (130 min, 131 max) for channel 0, or channel 1 when only
    * hasVolumeChannel1 is set. Returns value unchanged when the unit is null, has a negative unit
    * id or has neither control.
    */
   private static int readVolume(UsbAudioConfigurator device, UnitDescriptor unit, short request, int value) {
      int channelControl = 512;
      if (!(unit == null || unit.getUnitId() < 0)) {
         if (unit.hasVolume || unit.hasVolumeChannel1) {
            if (!unit.hasVolume) {
               channelControl = 513;
            }
            DebugLog.logDebug("usbEffects", "Getting Volume request: unitID: " + unit.getUnitId() + " AC interface: " + device.getControlInterface());
            // Packs the unit id above the control interface number, e.g. unit 5 on interface 2
            // gives 0x0502 = 1282; unlike setAgc, the id is not masked to 8 bits.
            int val = (unit.getUnitId() << 8) | device.getControlInterface();
            byte[] buffer = volumeWriteBuffer;
            // A failed schedule throws here, so no await or sleep follows.
            checkControlResult(UsbAudioConfigurator.nativeInterface.scheduleControlTransfer((short) 161, request, channelControl, val, buffer, buffer.length, 800));
            try {
               // Catching the sleep's exception clears the thread's interrupt status; the same
               // pattern follows every transfer in this class.
               Thread.sleep(10, 0);
            } catch (Exception ignored) {
            }
            int result = NativeInterface.awaitControlTransferOrCancel(UsbAudioConfigurator.nativeInterface);
            byte[] reply = volumeReadBuffer;
            Arrays.fill(reply, 0, reply.length, (byte) 0);
            // The reply is read only after a zero await result; on failure the zero-filled buffer
            // is ignored and value stays as passed in.
            if (result == 0) {
               UsbAudioConfigurator.nativeInterface.getLastScheduledControlTransferResult(reply, reply.length);
               // reply[1] is sign-extended by the shift, so the reading is a signed 16-bit number:
               // bytes 0xF0, 0xFF give -16, and 0x00, 0x80 give -32768.
               value = (reply[1] << 8) | (reply[0] & 255);
               DebugLog.logDebug("USBAudioSetup", "Raw value reading volume: " + value + " b0: " + ((int) reply[0]) + "b1: " + ((int) reply[1]));
            } else {
               DebugLog.logErrorMessage("USBAudioSetup", "failed to get volume");
            }
            try {
               Thread.sleep(50, 0);
            } catch (Exception ignored2) {
            }
         }
      }
      // Readings below -5000 are raised to -5000, so the -32768 example returns -5000.
      return value < -5000 ? -5000 : value;
   }

   /**
    * Each byte is masked to 0..255 before shifting, so 0x80, 0xBB, 0x00 decodes to 48000 rather
    * than a negative number.
    */
   private static int decodeUInt24(byte[] bytes) {
      return ((bytes[2] & 255) << 16) | ((bytes[1] & 255) << 8) | (bytes[0] & 255);
   }

   /**
    * Accepts only 3, the payload length; any other result, including 0, throws unchecked.
    */
   private static void checkFrequencyReply(int result) {
      if (result != 3) {
         throw sneakyThrow(new Exception("Error return code from native interface: " + result));
      }
   }

   /**
    * Sets, then reads back, the sampling frequency on the endpoint. Only the low 24 bits of rate
    * are sent.
    */
   private static void writeSampleRate(int rate, int endpoint) {
      int retries = 0;
      byte[] buffer = sampleRateBuffer;
      // Little-endian: 48000 (0x00BB80) is stored as 0x80, 0xBB, 0x00; bits above 23 are dropped.
      buffer[2] = (byte) (rate >> 16);
      buffer[1] = (byte) (rate >> 8);
      buffer[0] = (byte) (rate & 255);
      DebugLog.logErrorMessage("usbEffects", "Setting frequency: " + decodeUInt24(buffer) + "on endpoint " + endpoint);
      int result = UsbAudioConfigurator.nativeInterface.syncControlTransfer((short) 34, (short) 1, 256, endpoint, buffer, 3, 800);
      // The set is sent at most 11 times, 20 ms apart; checkFrequencyReply then throws if the last
      // try did not return 3.
      while (result != 3 && retries < 10) {
         DebugLog.logErrorMessage("usbEffects", "Initial return setting sample rate: " + result + ", retrying");
         try {
            Thread.sleep(20, 0);
         } catch (Exception ignored) {
         }
         result = UsbAudioConfigurator.nativeInterface.syncControlTransfer((short) 34, (short) 1, 256, endpoint, buffer, 3, 800);
         retries++;
      }
      checkFrequencyReply(result);
      try {
         Thread.sleep(50, 0);
      } catch (Exception ignored) {
      }
      byte[] readBuffer = sampleRateReadBuffer;
      int readResult = UsbAudioConfigurator.nativeInterface.syncControlTransfer((short) 162, (short) 129, 256, endpoint, readBuffer, 3, 800);
      // The read-back gets only one retry before its result is checked.
      if (readResult != 3) {
         DebugLog.logErrorMessage("usbEffects", "Initial return : " + readResult + " getting sample rate, retrying");
         try {
            Thread.sleep(20, 0);
         } catch (Exception ignored2) {
         }
         readResult = UsbAudioConfigurator.nativeInterface.syncControlTransfer((short) 162, (short) 129, 256, endpoint, readBuffer, 3, 800);
      }
      checkFrequencyReply(readResult);
      try {
         Thread.sleep(50, 0);
      } catch (Exception ignored3) {
      }
      // The frequency read back is only logged, never compared with rate.
      DebugLog.logErrorMessage("usbEffects", "Got freq: " + decodeUInt24(readBuffer));
   }

   /**
    * With automatic gain on the input unit, only control 1792 is written; otherwise 1793 is
    * written when hasVolumeChannel2 is set and 1794 when hasAutoGainChannel2 is set, each with
    * setAgc's one-byte 0 payload. Nothing happens without an input unit or with a negative unit
    * id.
    */
   public static void applyDefaults(UsbAudioConfigurator device) {
      UnitDescriptor unit = device.getInputUnit();
      if (unit != null && unit.getUnitId() >= 0) {
         if (unit.hasAutoGain) {
            setAgc(device, 1792, unit.getUnitId());
         } else {
            if (unit.hasVolumeChannel2) {
               setAgc(device, 1793, unit.getUnitId());
            }
            if (unit.hasAutoGainChannel2) {
               setAgc(device, 1794, unit.getUnitId());
            }
         }
      }
   }

   /**
    * Input volume is always set when an input unit exists; output units only when usbOutput is
    * true.
    */
   public static void setVolumes(UsbAudioConfigurator device, float inputGain, float outputGain, boolean usbOutput) {
      UnitDescriptor unit = device.getInputUnit();
      if (unit != null) {
         // The fractions map onto the limits last stored by readVolumeLimits, or onto 0..5000
         // before it has run.
         setVolumeInRange(device, unit, minInVolume, maxInVolume, inputGain);
      }
      if (usbOutput) {
         Iterator<UnitDescriptor> it = device.getOutputUnits().iterator();
         while (it.hasNext()) {
            setVolumeInRange(device, it.next(), minOutVolume, maxOutVolume, outputGain);
         }
      }
   }

   /**
    * Uses the static selectorUnit, not anything on device, and does nothing when it is null. Only
    * the low 8 bits of value are sent, so 257 sends 1; a failed await is only logged.
    */
   public static void setSelector(UsbAudioConfigurator device, int value) {
      UnitDescriptor unit = UsbAudioConfigurator.selectorUnit;
      if (unit != null) {
         int index = unit.getUnitId();
         DebugLog.logDebug("usbEffects", "Setting Selector request: unitID: " + index + " AC interface: " + device.getControlInterface());
         // Masking with 65280 keeps the unit id in bits 8..15 only: unit 300 (0x12C) becomes
         // 0x2C00.
         int val = device.getControlInterface() | ((index << 8) & 65280);
         byte[] buffer = paramBuffer;
         buffer[0] = (byte) value;
         DebugLog.logDebug("usbEffects", "Setting Selector request: 1 value: 0 index: " + val + " param: " + ((int) buffer[0]));
         checkControlResult(UsbAudioConfigurator.nativeInterface.scheduleControlTransfer((short) 33, (short) 1, 0, val, buffer, buffer.length, 800));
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

   /**
    * Writes a one-byte 0 to the given control; a failed schedule throws, while a failed await is
    * only logged.
    */
   private static void setAgc(UsbAudioConfigurator device, int control, int unitId) {
      DebugLog.logDebug("usbEffects", "Setting AGC request: unitID: " + unitId + " AC interface: " + device.getControlInterface());
      int val = device.getControlInterface() | ((unitId << 8) & 65280);
      byte[] buffer = paramBuffer;
      buffer[0] = 0;
      DebugLog.logDebug("usbEffects", "Setting AGC request: 1 value: " + control + " index: " + val + " param: " + ((int) buffer[0]));
      checkControlResult(UsbAudioConfigurator.nativeInterface.scheduleControlTransfer((short) 33, (short) 1, control, val, buffer, buffer.length, 800));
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
    * hasVolume wins: control 512 is written alone. Otherwise 513 and 514 are each written when
    * their channel flag is set, so both, one or neither may be sent.
    */
   private static void setVolumeInRange(UsbAudioConfigurator device, UnitDescriptor unit, int min, int max, float fraction) {
      if (unit != null && unit.getUnitId() >= 0) {
         if (unit.hasVolume) {
            writeVolume(device, unit, min, max, fraction, 512);
            return;
         }
         if (unit.hasVolumeChannel1) {
            writeVolume(device, unit, min, max, fraction, 513);
         }
         if (unit.hasVolumeChannel2) {
            writeVolume(device, unit, min, max, fraction, 514);
         }
      }
   }

   private static void writeVolume(UsbAudioConfigurator device, UnitDescriptor unit, int min, int max, float fraction, int control) {
      if (unit != null && unit.getUnitId() >= 0) {
         int index = unit.getUnitId();
         int val = (index << 8) | device.getControlInterface();
         byte[] buffer = volumeWriteBuffer;
         // Linear map of fraction onto min..max, e.g. 0..5000 with fraction = 0.5 gives 2500, sent
         // as 0xC4, 0x09.
         int value = (int) (min + ((max - min) * fraction));
         DebugLog.logDebug("usbEffects", "Setting Vol request: unitID: " + index + " AC interface: " + device.getControlInterface() + " to value: " + fraction + " = " + value + "(" + min + "," + max + ")");
         // Negative values go out as their low 16 bits in two's complement, e.g. -5000 as 0x78,
         // 0xEC. The fraction is not clamped, so values outside 0..1 land outside min..max.
         buffer[0] = (byte) (value & 255);
         buffer[1] = (byte) ((value >> 8) & 255);
         DebugLog.logDebug("usbEffects", "Setting b0: " + ((int) buffer[0]) + " b1: " + ((int) buffer[1]));
         checkControlResult(UsbAudioConfigurator.nativeInterface.scheduleControlTransfer((short) 33, (short) 1, control, val, buffer, buffer.length, 800));
         try {
            Thread.sleep(10, 0);
         } catch (Exception ignored) {
         }
         // After a first await failure there is one more await after 100 ms; a second failure
         // throws through checkControlResult and skips the read-back.
         if (NativeInterface.awaitControlTransferOrCancel(UsbAudioConfigurator.nativeInterface) != 0) {
            try {
               Thread.sleep(100, 0);
            } catch (Exception ignored2) {
            }
            checkControlResult(NativeInterface.awaitControlTransferOrCancel(UsbAudioConfigurator.nativeInterface));
         }
         byte[] readBuffer = volumeReadBuffer;
         Arrays.fill(readBuffer, 0, readBuffer.length, (byte) 0);
         // The value is read back with the same control and index and only logged; a failed read
         // is not treated as an error.
         checkControlResult(UsbAudioConfigurator.nativeInterface.scheduleControlTransfer((short) 161, (short) 129, control, val, readBuffer, readBuffer.length, 800));
         try {
            Thread.sleep(10, 0);
         } catch (Exception ignored3) {
         }
         if (NativeInterface.awaitControlTransferOrCancel(UsbAudioConfigurator.nativeInterface) == 0) {
            UsbAudioConfigurator.nativeInterface.getLastScheduledControlTransferResult(readBuffer, readBuffer.length);
            DebugLog.logDebug("USBAudioSetup", "Read In volume back:" + ((readBuffer[1] << 8) | (readBuffer[0] & 255)));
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
    * Sends SET with a one-byte 0 payload to the given control of the unit (256, 257 or 258 from the
    * callers).
    */
   private static void setMute(UsbAudioConfigurator device, UnitDescriptor unit, int control, String label) {
      // unit is dereferenced without a null check, so callers check it and its id first.
      DebugLog.logDebug("usbEffects", "Setting " + label + " Mute request: unitID: " + unit.getUnitId() + " AC interface: " + device.getControlInterface());
      int val = device.getControlInterface() | ((unit.getUnitId() << 8) & 65280);
      byte[] buffer = paramBuffer;
      buffer[0] = 0;
      DebugLog.logDebug("usbEffects", "Setting " + label + " Mute request: 1 value: " + control + " index: " + val + " param: " + ((int) buffer[0]));
      checkControlResult(UsbAudioConfigurator.nativeInterface.scheduleControlTransfer((short) 33, (short) 1, control, val, buffer, buffer.length, 800));
      try {
         Thread.sleep(10, 0);
      } catch (Exception ignored) {
      }
      // Same recovery as writeVolume: one further await after 100 ms, then throw on failure.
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
    * Sends the mute-class writes on input and, when usbOutput is true, output units before reading
    * the volume limits.
    */
   public static void readVolumeLimits(UsbAudioConfigurator device, boolean usbOutput) {
      UnitDescriptor unit = device.getInputUnit();
      int inputUnitId = device.getInputUnitId();
      if (unit != null && inputUnitId >= 0) {
         if (unit.hasMute) {
            setMute(device, unit, 256, "In");
         } else {
            if (unit.hasMuteChannel1) {
               setMute(device, unit, 257, "In");
            }
            if (unit.hasMuteChannel2) {
               setMute(device, unit, 258, "In");
            }
         }
      }
      if (usbOutput) {
         Iterator<UnitDescriptor> it = device.getOutputUnits().iterator();
         while (it.hasNext()) {
            UnitDescriptor next = it.next();
            int index = next.getUnitId();
            // The null check runs after next.getUnitId(), so a null entry would already have
            // thrown.
            if (!(next == null || index < 0)) {
               if (next.hasMute) {
                  setMute(device, next, 256, "Out");
               } else {
                  if (next.hasMuteChannel1) {
                     setMute(device, next, 257, "Out");
                  }
                  if (next.hasMuteChannel2) {
                     setMute(device, next, 258, "Out");
                  }
               }
            }
         }
      }
      // The minimum stays 0 when the input unit has no volume control or the read fails, and
      // readVolume floors it at -5000.
      minInVolume = readVolume(device, device.getInputUnit(), (short) 130, 0);
      DebugLog.logDebug("usbEffects", "Got min in vol: " + minInVolume);
      int maxIn = readVolume(device, device.getInputUnit(), (short) 131, 5000);
      // The maximum is never below 5000: a device reporting 3000 still yields 5000.
      maxInVolume = maxIn < 5000 ? 5000 : maxIn;
      DebugLog.logDebug("usbEffects", "Got max in vol: " + maxInVolume);
      // The output limits change only when usbOutput is true, so they keep their previous values
      // otherwise.
      if (usbOutput) {
         minOutVolume = averageMinVolume(device);
         DebugLog.logDebug("usbEffects", "Got min out vol: " + minOutVolume);
         maxOutVolume = averageMaxVolume(device);
         DebugLog.logDebug("usbEffects", "Got max out vol: " + maxOutVolume);
      }
   }

   /**
    * Integer mean of each output unit's maximum reading. A unit without volume controls
    * contributes 5000, and an empty list gives 5000. The mean is raised to -16 when lower, e.g.
    * readings -5000 and -3000 average -4000 and become -16.
    */
   private static int averageMaxVolume(UsbAudioConfigurator device) {
      int count = 0;
      int sum = 0;
      Iterator<UnitDescriptor> it = device.getOutputUnits().iterator();
      while (it.hasNext()) {
         sum += readVolume(device, it.next(), (short) 131, 5000);
         count++;
      }
      int mean = count > 0 ? sum / count : 5000;
      return mean < -16 ? -16 : mean;
   }

   /**
    * Scheduled transfers must return 0; anything else becomes an unchecked throw carrying the
    * code.
    */
   private static void checkControlResult(int result) {
      if (result != 0) {
         throw sneakyThrow(new Exception("Error return code from native interface: " + result));
      }
   }

   /**
    * output selects the output endpoint, otherwise the input endpoint.
    */
   public static void applySampleRate(UsbAudioConfigurator device, boolean output) {
      // Both directions use the same device rate; failures from writeSampleRate propagate as
      // unchecked exceptions.
      int rate = device.getSampleRate();
      if (output) {
         writeSampleRate(rate, device.getOutEndpoint());
      } else {
         writeSampleRate(rate, device.getInEndpoint());
      }
   }

   /**
    * With no output units this returns sum, which is 0. Division truncates toward zero: readings
    * -5000 and -3 give -2501.
    */
   private static int averageMinVolume(UsbAudioConfigurator device) {
      int count = 0;
      int sum = 0;
      Iterator<UnitDescriptor> it = device.getOutputUnits().iterator();
      while (it.hasNext()) {
         sum += readVolume(device, it.next(), (short) 130, 0);
         count++;
      }
      return count > 0 ? sum / count : sum;
   }

   // Throws a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Erasure makes the cast to T unchecked at run time, so the original throwable propagates as
      // is; the RuntimeException return type only lets callers write throw sneakyThrow(...), and
      // the method never returns.
      throw (T) thrown;
   }
}
