/*
 * Probes a USB audio device through the native library and records which streaming interfaces,
 * endpoints, sample formats and control units the rest of the program should use. The constructor
 * initialises the native layer, finds the device by bus number and address, and reads its device,
 * manufacturer-string and configuration descriptors. It then hands the configuration bytes to
 * parseConfigurations. That parser fills the per-interface format lists, endpoint settings and a
 * pool of control units, then calls selectFormats to pick input and output formats. Next, the two
 * categorise methods link units into input and output chains, and finally kernel drivers are
 * detached from the interfaces. The native interface object is static, so every instance and every
 * static helper here drives the same native state.
 */
package com.zentatro.audio2;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.zentatro.debug.DebugActivity;
import com.zentatro.debug.DebugLog;

import de.dalvarix.usbaudio.library.NativeInterface;

import java.util.ArrayList;
import java.util.Iterator;

public final class UsbAudioConfigurator extends DescriptorState {
    /**
     * Shared by all instances and by the static helpers, so the device selected and opened here is
     * the one every later native call works on.
     */
    public static final NativeInterface nativeInterface = new NativeInterface();
    /**
     * Handed to openExisting once the matching bus and address are found; the no-argument
     * constructor leaves it at 0.
     */
    private final int fileDescriptor;
    private String manufacturer;
    /**
     * Units claimed by the upstream walk from the chosen input format's terminal link, in the
     * order they were reached.
     */
    private ArrayList inputChain = new ArrayList();
    /**
     * Units claimed by the downstream walk from the chosen output format's terminal link.
     */
    private ArrayList outputChain = new ArrayList();
    /**
     * Every parsed control unit that is not an input terminal; both walks remove the units they
     * claim, so whichever walk runs first gets first pick.
     */
    private ArrayList unitPool = new ArrayList();
    /**
     * Input terminal units kept apart from the pool, so neither chain walk ever moves them; only
     * the selector chase and the output fallback read them.
     */
    private ArrayList inputTerminals = new ArrayList();
    /**
     * Terminal link of the selected input format, or -1 when none was chosen, in which case the
     * input walk is skipped.
     */
    private int inputSourceId = -1;
    /**
     * Terminal link of the selected output format, or -1 when none was chosen, in which case the
     * output walk is skipped.
     */
    private int outputSourceId = -1;
    /**
     * Counts feature units seen while parsing; the output fallback only runs when this is above 1.
     */
    private int featureUnitCount = 0;

    /**
     * Builds an empty instance: no native call is made, all lists stay empty and both source ids
     * stay at -1.
     */
    public UsbAudioConfigurator() {
        this.fileDescriptor = 0;
    }

    /**
     * Runs the whole probe in one pass: native init, device open, driver detach on interface 0,
     * descriptor reads, then parsing and format selection. Any failure leaves by sneakyThrow, so
     * checked exceptions reach the caller unwrapped.
     */
    public UsbAudioConfigurator(int fd, int busNumber, int deviceAddress, boolean forceOutput, int preferredSampleRate) {
        try {
            this.fileDescriptor = fd;
            // Tests four build properties against a fixed set of brand substrings; any single hit
            // sets the flag.
            boolean sony = isSonyDevice(Build.MANUFACTURER)
                    || isSonyDevice(Build.BRAND)
                    || isSonyDevice(Build.PRODUCT)
                    || isSonyDevice(Build.MODEL);
            if (!sony) {
                // The SDK version is read on non-Sony devices but not used.
                int sdkVersion = Build.VERSION.SDK_INT;
            }
            // A nonzero return from init makes checkResult throw, so nothing below runs on a
            // failed init.
            int result = nativeInterface.init(64, true);
            checkResult(result);
            // Clears the shared HID list before parsing, so it ends up holding only interfaces
            // found on this device.
            getHidInterfaces().clear();
            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {
            }
            // Throws when no listed device has both the given bus number and address; the
            // descriptor reads below need the device opened here.
            openDevice(deviceAddress, busNumber);
            try {
                Thread.sleep(150L);
            } catch (Exception ignored) {
            }

            // Detaches interface 0 before any descriptor read, with no alternate-setting reset
            // between retries.
            detachInterface(0, false);
            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {
            }

            // A USB device descriptor is 18 bytes. A missing or short reply gets one retry after
            // 500 ms, and a second failure throws.
            byte[] device = nativeInterface.getDescriptor(1, 0);
            if (device == null || device.length < 18) {
                try {
                    Thread.sleep(500L);
                } catch (Exception ignored) {
                }
                device = nativeInterface.getDescriptor(1, 0);
            }

            if (device == null || device.length < 18) {
                throw new Exception("Error getting Device descriptor in AudioDetailsController");
            }

            DebugActivity.deviceDescriptor = device;
            // Byte 17 is the configuration count, masked to 0..255. With maxConfigs capped at 1, a
            // count of 0 gives 0 and any larger count gives 1; either way only configuration 0 is
            // parsed.
            int configCount = device[17] & 0xFF;
            int maxConfigs = Math.min(1, configCount);

            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {
            }

            this.manufacturer = "";
            // Byte 14 is the manufacturer string index. Index 0 means the device has no such
            // string. As a signed byte, an index above 127 reads as negative and is skipped too.
            byte manufacturerIndex = device[14];
            if (manufacturerIndex > 0) {
                byte[] stringDescriptor = nativeInterface.getStringDescriptor(manufacturerIndex, 0);
                if (stringDescriptor != null) {
                    // Drops the 2-byte header of the string descriptor and decodes the rest as
                    // UTF-16LE; a 10-byte reply yields 8 bytes, so 4 characters.
                    this.manufacturer = new String(stringDescriptor, 2, stringDescriptor.length - 2, "UTF-16LE");
                }
            }

            DebugActivity.lastDevice = new StringBuilder(" M: ").append(this.manufacturer).toString();
            DebugLog.logDebug("DataMover", new StringBuilder("Got manufacturer: ").append(this.manufacturer).toString());

            DebugActivity.lastStatePos = 21;
            // Reads configuration descriptor 0 with one retry after 50 ms. A second null is not an
            // error here: parseConfigurations then parses nothing and goes straight to format
            // selection.
            byte[] configDesc = nativeInterface.getDescriptor(2, 0);
            if (configDesc == null) {
                try {
                    Thread.sleep(50L);
                } catch (Exception ignored) {
                }
                configDesc = nativeInterface.getDescriptor(2, 0);
            }
            DebugActivity.lastStatePos = 22;

            // The output-discovery flag passed in is forwarded as discoverOutput. It affects the
            // native-rate rule in selectFormats and the log line when no output format is found.
            parseConfigurations(configDesc, 0, forceOutput, preferredSampleRate, maxConfigs);
        } catch (Throwable throwable) {
            // Catches everything above, including checked exceptions, and rethrows it unchanged.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Looks in the input units, then the output units, then the terminals. The first match by
     * unit id wins, and null means no match.
     */
    private static UnitDescriptor findUnit(ArrayList inputUnits, ArrayList outputUnits, ArrayList terminals, int unitId) {
        // Input units are searched first, so an id present in more than one list resolves to the
        // input-side copy.
        for (Object o : inputUnits) {
            UnitDescriptor u = (UnitDescriptor) o;
            if (u.getUnitId() == unitId) {
                return u;
            }
        }
        for (Object o : outputUnits) {
            UnitDescriptor u = (UnitDescriptor) o;
            if (u.getUnitId() == unitId) {
                return u;
            }
        }
        for (Object o : terminals) {
            UnitDescriptor u = (UnitDescriptor) o;
            if (u.getUnitId() == unitId) {
                return u;
            }
        }
        return null;
    }

    /**
     * Walks the native device list by position, querying each device's bus and address until one
     * matches both, then opens that device from the stored file descriptor. Positions after the
     * match are skipped. The list is destroyed before returning or throwing.
     */
    private void openDevice(int deviceAddress, int busNumber) {
        try {
            boolean found = false;
            int numDevices = nativeInterface.createDeviceList();
            for (int i = 0; i < numDevices; i++) {
                if (!found) {
                    int result = nativeInterface.setDeviceByPosition(i);
                    // On a failed selection, the list is freed before checkResult throws, because
                    // the throw skips the destroy call after the loop.
                    if (result != 0) {
                        nativeInterface.destroyDeviceList();
                    }
                    checkResult(result);
                    DebugLog.logDebug("DataMover", new StringBuilder("Set device : ").append(i).toString());
                    int bus = nativeInterface.getDeviceBusNumber();
                    DebugLog.logDebug("DataMover", new StringBuilder("Got busNo: ").append(i).append(" : ").append(bus).toString());
                    int addr = nativeInterface.getDeviceAddress();
                    DebugLog.logDebug("DataMover", new StringBuilder("Got address: ").append(i).append(" : ").append(addr).toString());
                    if (bus == busNumber && addr == deviceAddress) {
                        found = true;
                        nativeInterface.openExisting(this.fileDescriptor);
                        DebugLog.logDebug("DataMover", "Openned Existing fileDescriptor.");
                    }
                }
            }
            nativeInterface.destroyDeviceList();
            if (!found) {
                throw new Exception("Failed to find device");
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Makes one detach call and then up to three retries, so at most four calls in all, with a 10
     * ms pause after each retry. The final result is not returned or checked. With noHard true,
     * alternate setting 0 is selected on the interface before each retry.
     */
    private static void detachInterface(int iface, boolean noHard) {
        DebugLog.logDebug("DataMover", new StringBuilder("detaching: ").append(iface).toString());
        int result = nativeInterface.detachKernelDriver(iface);
        int attempts = 0;
        while (result != 0 && attempts < 3) {
            DebugLog.logDebug("DataMover", new StringBuilder("detaching: ").append(iface).append(" previous code: ").append(result).toString());
            if (noHard) {
                nativeInterface.setAlternateInterface(iface, 0);
            }
            result = nativeInterface.detachKernelDriver(iface);
            attempts++;
            try {
                Thread.sleep(10L);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Logs the descriptor's bytes in hex, taking the count from its first byte (the USB length
     * field) and starting at its offset in the shared buffer.
     */
    private static void dumpDescriptor(Descriptor desc) {
        int length = desc.getByte(0);
        int pos = desc.offset;
        String dump = "DUMP: [";
        for (int i = 0; i < length; i++) {
            dump = new StringBuilder(String.valueOf(dump)).append(String.format(" 0x%h ", desc.data[pos + i])).toString();
        }
        DebugLog.logDebug("DataMover", new StringBuilder(String.valueOf(dump)).append(" ]").toString());
    }

    /**
     * Picks an input format from the current input interface's list, and then an output format at
     * the same rate from the output interface's list. The result is kept in inFormat, outFormat,
     * sampleRate and outSampleRate, with the max packet sizes updated on each match. Both choices
     * start from a first-choice and a second-choice rate worked out below.
     */
    private void selectFormats(boolean noPreferredInterface, int preferredSampleRate) {
        int sampleCandidate;
        int altCandidate;
        // Any preferred rate other than 44100, including 0 or 96000, gives 48000 first and 44100
        // second; only 44100 flips the order.
        if (preferredSampleRate == 48000) {
            sampleCandidate = 48000;
            altCandidate = 44100;
        } else {
            sampleCandidate = 48000;
            altCandidate = 44100;
        }
        if (preferredSampleRate == 44100) {
            sampleCandidate = 44100;
            altCandidate = 48000;
        }
        // A manufacturer string holding both fixed words forces 48000 first, even when 44100 was
        // preferred.
        if (this.manufacturer != null && this.manufacturer.contains("Burr") && this.manufacturer.contains("Brown")) {
            sampleCandidate = 48000;
            altCandidate = 44100;
        }
        // With no preferred rate, the platform's native output rate can still set the order,
        // unless noPreferredInterface is true and an output interface above 0 exists. A native
        // rate other than 44100 or 48000 leaves the earlier choice as is.
        if (preferredSampleRate == 0 && (!noPreferredInterface || getOutInterface() <= 0)) {
            int native_output_rate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
            if (native_output_rate == 44100) {
                sampleCandidate = 44100;
                altCandidate = 48000;
            } else if (native_output_rate == 48000) {
                sampleCandidate = 48000;
                altCandidate = 44100;
            }
        }

        int inInterface = getInInterface();
        this.inFormat = null;

        boolean gotSampleRate;
        // formatsByInterface is keyed by interface number. When no list exists for the input
        // interface, the search loop never runs and inFormat stays null.
        ArrayList infos = (ArrayList) formatsByInterface.get(inInterface);
        DebugLog.logDebug("DataMover", new StringBuilder("DeterminPreferred got infos: ").append(infos != null ? infos.size() : 0).append(" for interface: ").append(inInterface).toString());
        // Up to nine passes, each widening what counts as a match. Pass 0 accepts 16-bit stereo at
        // the first-choice rate, and pass 1 adds its second choice. Pass 2 adds 16-bit mono at the
        // first choice, and pass 3 its second choice. Pass 5 adds 24-bit mono and pass 6 24-bit
        // stereo, each at either rate. Example: with only 16-bit stereo at 44100 and 48000 first,
        // pass 0 finds nothing and pass 1 picks 44100.
        for (int attempt = 0; this.inFormat == null && attempt < 9 && infos != null; attempt++) {
            for (Object o : infos) {
                StreamFormat inInfo = (StreamFormat) o;
                // Within a pass, the first format in list order that qualifies wins, because later
                // entries are skipped once inFormat is set.
                if (this.inFormat == null) {
                    // f1 and f2 are the first two listed rates and feed only the log line; -1
                    // stands for an absent entry.
                    int f1 = inInfo.sampleRates.size() > 0 ? ((Integer) inInfo.sampleRates.get(0)).intValue() : -1;
                    int f2 = inInfo.sampleRates.size() > 1 ? ((Integer) inInfo.sampleRates.get(1)).intValue() : -1;
                    DebugLog.logDebug("DataMover", new StringBuilder("TryingPreferred got f1: ").append(f1).append(" f2: ").append(f2).append(" bits: ").append(inInfo.bits).append(" ch: ").append(inInfo.channels).toString());
                    if (inInfo.bits == 16 && inInfo.channels == 2) {
                        gotSampleRate = inInfo.sampleRates.contains(sampleCandidate);
                        if (gotSampleRate) {
                            this.inFormat = inInfo;
                            this.sampleRate = sampleCandidate;
                            setInMaxPacketSize(inInfo.maxPacketSize);
                        } else {
                            gotSampleRate = inInfo.sampleRates.contains(altCandidate);
                            if (gotSampleRate && attempt > 0) {
                                this.inFormat = inInfo;
                                this.sampleRate = altCandidate;
                                setInMaxPacketSize(inInfo.maxPacketSize);
                            }
                        }
                    } else if (attempt > 1 && inInfo.bits == 16 && inInfo.channels == 1) {
                        gotSampleRate = inInfo.sampleRates.contains(sampleCandidate);
                        if (gotSampleRate) {
                            this.inFormat = inInfo;
                            this.sampleRate = sampleCandidate;
                            setInMaxPacketSize(inInfo.maxPacketSize);
                        } else if (attempt > 2) {
                            gotSampleRate = inInfo.sampleRates.contains(altCandidate);
                            if (gotSampleRate) {
                                this.inFormat = inInfo;
                                this.sampleRate = altCandidate;
                                setInMaxPacketSize(inInfo.maxPacketSize);
                            }
                        }
                    } else if (attempt > 4 && inInfo.bits == 24 && inInfo.channels == 1) {
                        gotSampleRate = inInfo.sampleRates.contains(sampleCandidate);
                        if (gotSampleRate) {
                            this.inFormat = inInfo;
                            this.sampleRate = sampleCandidate;
                            setInMaxPacketSize(inInfo.maxPacketSize);
                        } else {
                            gotSampleRate = inInfo.sampleRates.contains(altCandidate);
                            if (gotSampleRate && attempt > 0) {
                                this.inFormat = inInfo;
                                this.sampleRate = altCandidate;
                                setInMaxPacketSize(inInfo.maxPacketSize);
                            }
                        }
                    } else if (attempt > 5 && inInfo.bits == 24 && inInfo.channels == 2) {
                        gotSampleRate = inInfo.sampleRates.contains(sampleCandidate);
                        if (gotSampleRate) {
                            this.inFormat = inInfo;
                            this.sampleRate = sampleCandidate;
                            setInMaxPacketSize(inInfo.maxPacketSize);
                        } else {
                            gotSampleRate = inInfo.sampleRates.contains(altCandidate);
                            if (gotSampleRate && attempt > 2) {
                                this.inFormat = inInfo;
                                this.sampleRate = altCandidate;
                                setInMaxPacketSize(inInfo.maxPacketSize);
                            }
                        }
                    }
                }
            }
        }

        if (this.inFormat == null) {
            DebugLog.logErrorMessage("DataMover", "Failed to select inInfo");
        }

        // The output interface is the one set by the last OUT endpoint seen while parsing, so only
        // that interface's formats are tried.
        int outInterface = getOutInterface();
        ArrayList outInfos = (ArrayList) formatsByInterface.get(outInterface);
        this.outFormat = null;
        // Output must run at exactly the rate chosen for input; no second-choice rate is tried.
        // Passes relax the accepted formats: 16-bit stereo, then 16-bit mono from pass 1, 24-bit
        // mono from pass 2, and 24-bit stereo from pass 3. outSampleRate therefore always equals
        // sampleRate.
        for (int attempt = 0; this.outFormat == null && attempt < 4 && outInfos != null; attempt++) {
            for (Object o : outInfos) {
                StreamFormat outInfo = (StreamFormat) o;
                if (this.outFormat == null) {
                    int g1 = outInfo.sampleRates.size() > 0 ? ((Integer) outInfo.sampleRates.get(0)).intValue() : -1;
                    int g2 = outInfo.sampleRates.size() > 1 ? ((Integer) outInfo.sampleRates.get(1)).intValue() : -1;
                    DebugLog.logDebug("DataMover", new StringBuilder("TryingPreferred OUT got f1: ").append(g1).append(" f2: ").append(g2).append(" bits: ").append(outInfo.bits).append(" ch: ").append(outInfo.channels).toString());
                    if (outInfo.bits == 16 && outInfo.channels == 2) {
                        gotSampleRate = outInfo.sampleRates.contains(this.sampleRate);
                        if (gotSampleRate) {
                            this.outFormat = outInfo;
                            this.outSampleRate = this.sampleRate;
                            setOutMaxPacketSize(outInfo.maxPacketSize);
                        }
                    } else if (attempt > 0 && outInfo.bits == 16 && outInfo.channels == 1) {
                        gotSampleRate = outInfo.sampleRates.contains(this.sampleRate);
                        if (gotSampleRate) {
                            this.outFormat = outInfo;
                            this.outSampleRate = this.sampleRate;
                            setOutMaxPacketSize(outInfo.maxPacketSize);
                        }
                    } else if (attempt > 1 && outInfo.bits == 24 && outInfo.channels == 1) {
                        gotSampleRate = outInfo.sampleRates.contains(this.sampleRate);
                        if (gotSampleRate) {
                            this.outFormat = outInfo;
                            this.outSampleRate = this.sampleRate;
                            setOutMaxPacketSize(outInfo.maxPacketSize);
                        }
                    } else if (attempt > 2) {
                        if (outInfo.bits == 24 && outInfo.channels == 2) {
                            gotSampleRate = outInfo.sampleRates.contains(this.sampleRate);
                            if (gotSampleRate) {
                                this.outFormat = outInfo;
                                this.outSampleRate = this.sampleRate;
                                setOutMaxPacketSize(outInfo.maxPacketSize);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses each configuration's interface tree and records formats, endpoints, HID interfaces
     * and control units. It then selects formats, builds the unit chains and detaches drivers. The
     * offset gives the first configuration number. Later configurations are fetched while the
     * count stays below maxConfigs.
     */
    private void parseConfigurations(byte[] initialConfig, int offset, boolean discoverOutput, int preferredSampleRate, int maxConfigs) {
        byte[] configData = initialConfig;
        int currentConfig = offset;
        while (configData != null) {
            DebugLog.logDebug("DataMover", new StringBuilder("Got bytes forconfiguration: ").append(currentConfig).append(" length: ").append(configData.length).toString());
            // Keeps the raw bytes for the debug screen, indexed by configuration number.
            DebugActivity.configDescriptors[currentConfig] = configData;
            ConfigDescriptor configDescriptor = new ConfigDescriptor(configData);
            // Byte 4 of a configuration descriptor is the interface count; byte 5, logged below,
            // is the configuration value.
            int interfaceCount = configDescriptor.getByte(4);
            DebugLog.logDebug("DataMover", new StringBuilder("Configuration ").append(currentConfig).append(" index has: ").append(interfaceCount).append(" interfaces conf value ").append(configDescriptor.getByte(5)).toString());
            // Set by each streaming AS_GENERAL descriptor and carried into every later format in
            // this configuration, across interfaces, until another one replaces it.
            int terminalId = 0;

            int ifaceIndex = 0;
            // Runs at least once, so interface 0 is looked up even when the count is 0. An
            // interface with no alternate 0 is skipped whole, and its higher alternates are never
            // looked for.
            while (true) {
                DebugActivity.lastStatePos = 23;
                int alt = 0;
                InterfaceDescriptor intf = configDescriptor.findInterface(ifaceIndex, 0);
                DebugActivity.lastStatePos = 24;
                DebugLog.logDebug("DataMover", new StringBuilder("Looking for interface: ").append(ifaceIndex).append(" alt: ").append(alt).toString());
                if (intf != null) {
                    while (true) {
                        StringBuilder interfaceLine = new StringBuilder("Got interface. number: ").append(intf.getByte(2)).append("  class: ");
                        int interfaceClass = intf.getByte(5);
                        String className = "interface";
                        // Maps the class code to a name for logging only. The byte cast makes
                        // codes 0xFE and 0xFF match the negative cases.
                        switch ((byte) interfaceClass) {
                            case -2:
                                className = "app-specific";
                                break;
                            case -1:
                                className = "vendor-specific";
                                break;
                            case 0:
                                break;
                            case 1:
                                className = "audio";
                                break;
                            case 2:
                                className = "comm";
                                break;
                            case 3:
                                className = "hid";
                                break;
                            case 7:
                                className = "printer";
                                break;
                            case 8:
                                className = "mass-storage";
                                break;
                            case 9:
                                className = "hub";
                                break;
                            case 10:
                                className = "data";
                                break;
                            default:
                                className = "unknown-" + interfaceClass;
                                break;
                        }
                        DebugLog.logDebug("DataMover", interfaceLine.append(className).append(" subclass: ").append(intf.getByte(6)).append(" offset: ").append(intf.offset).append(" length: ").append(intf.getByte(0)).toString());
                        DebugLog.logDebug("DataMover", new StringBuilder(" alt: ").append(alt).append(" endpoints: ").append(intf.getByte(4)).toString());
                        DebugLog.logDebug("DataMover", new StringBuilder("Alternate setting: ").append(intf.getByte(3)).toString());
                        // Interface class 1 is audio; only audio interfaces have their
                        // class-specific sub-descriptors read.
                        if (intf.getByte(5) == 1) {
                            dumpDescriptor(intf);
                            boolean audioControlFound;
                            // The control interface number is stored with setControlInterface. Only its
                            // sub-descriptors are read as units.
                            if (intf.getByte(6) == SubclassType.AUDIO_CONTROL.ordinal()) {
                                DebugLog.logDebug("DataMover", "AUDIO CONTROL FOUND");
                                setControlInterface(intf.getByte(2));
                                audioControlFound = true;
                            } else {
                                if (intf.getByte(6) == SubclassType.AUDIO_STREAMING.ordinal()) {
                                    DebugLog.logDebug("DataMover", "AUDIO STREAMING FOUND");
                                }
                                audioControlFound = false;
                            }
                            // Reset for every alternate, so an endpoint is only tied to a format
                            // read earlier in the same alternate; an endpoint before any format
                            // descriptor is ignored.
                            StreamFormat streamCandidate = null;
                            int lastOffset = 0;
                            Descriptor desc = intf.nextSubDescriptor();
                            DebugActivity.lastStatePos = 25;
                            // Stops once the sub-descriptor offset no longer advances.
                            while (desc != null && desc.offset > lastOffset) {
                                int type = desc.getByte(1);
                                int subtype = desc.getByte(2);
                                DebugLog.logDebug("DataMover", new StringBuilder("Got subordinate Audio descriptor type: ").append(type).append(" subType: ").append(subtype).append(" offset: ").append(desc.offset).toString());
                                dumpDescriptor(desc);
                                lastOffset = desc.offset;
                                DebugActivity.lastStatePos = 26;
                                if (type == ClassSpecificType.CS_INTERFACE.getCode()) {

                                    // In a streaming interface's general descriptor, byte 3 is the
                                    // terminal link that later seeds the unit-chain walks.
                                    if (intf.getByte(6) == SubclassType.AUDIO_STREAMING.ordinal() && subtype == AudioStreamSubtype.AS_GENERAL.getIndex()) {
                                        terminalId = desc.getByte(3) & 0xFF;
                                        DebugLog.logDebug("DataMover", new StringBuilder("Found a terminalID: ").append(terminalId).toString());
                                    }

                                    // Format-type layout read here: byte 3 format type, 4 channel
                                    // count, 6 bit resolution, 7 the number of discrete rates or 0
                                    // for a continuous range.
                                    if (intf.getByte(6) == SubclassType.AUDIO_STREAMING.ordinal() && subtype == AudioStreamSubtype.AS_FORMAT_TYPE.getIndex()) {
                                        int formatType = desc.getByte(3);
                                        int channels = desc.getByte(4);
                                        int bits = desc.getByte(6);
                                        int samplingType = desc.getByte(7);
                                        DebugLog.logDebug("DataMover", new StringBuilder("Got Audio Format descriptor formatType: ").append(formatType).append(" channels: ").append(channels).append(" bits: ").append(bits).append(" samplingType: ").append(samplingType).toString());
                                        // alt is this loop's own counter of alternates found for
                                        // the interface, not byte 3 of the descriptor. That
                                        // counter is what later goes to setInAlternateSetting and
                                        // setOutAlternateSetting.
                                        streamCandidate = new StreamFormat(intf.getByte(2), alt, channels, bits, currentConfig, terminalId);
                                        // Discrete rates are 3-byte entries from byte 8, hence the
                                        // i*3+8 offset. Only 44100 and 48000 are kept, so a list
                                        // of 32000, 44100 and 48000 leaves two entries.
                                        if (samplingType > 0 && formatType == 1) {
                                            streamCandidate.isDiscrete = true;
                                            for (int i = 0; i < samplingType; i++) {
                                                int freq = desc.getWord((i * 3) + 8);
                                                DebugLog.logDebug("DataMover", new StringBuilder("Sampling freq ").append(i).append(": ").append(freq).toString());
                                                if (freq == 44100 || freq == 48000) {
                                                    streamCandidate.sampleRates.add(Integer.valueOf(freq));
                                                }
                                            }
                                        } else if (samplingType == 0 && formatType == 1) {
                                            streamCandidate.isDiscrete = false;
                                            int lowerFreq = desc.getWord(8);
                                            int upperFreq = desc.getWord(11);
                                            if (lowerFreq <= 44100 && upperFreq >= 44100) {
                                                streamCandidate.sampleRates.add(44100);
                                            }
                                            if (lowerFreq <= 48000 && upperFreq >= 48000) {
                                                streamCandidate.sampleRates.add(48000);
                                            }
                                        }
                                        DebugLog.logErrorMessage("DataMover", "Adding info int: " + intf.getByte(2) + " alt: " + alt + " config: " + currentConfig + " terminalID: " + terminalId);
                                        addFormat(streamCandidate.interfaceNumber, streamCandidate);
                                    } else if (audioControlFound) {
                                        int unitId = desc.getByte(3);
                                        DebugLog.logErrorMessage("DataMover", new StringBuilder("Looking for UNIT type: ").append(subtype).append(" ID: ").append(unitId).toString());
                                        Log.e("Unit", new StringBuilder("Trying to create UNIT from: ").append(subtype).append(" ID: ").append(unitId).toString());
                                        UnitDescriptor unitDescriptor = null;
                                        UnitType unitType = UnitType.fromCode(subtype);
                                        if (unitType != null) {
                                            Log.e("Unit", "Found Unit");
                                            unitDescriptor = new UnitDescriptor(unitType, unitId);
                                        } else {
                                            Log.e("Unit", "Not Found Unit");
                                        }
                                        if (unitDescriptor != null) {
                                            // The source id is read at the byte offset given by
                                            // the unit type's size. Types with size 0 or less have
                                            // no single source read here.
                                            int unitSize = unitDescriptor.getType().getSize();
                                            int sourceId = -1;
                                            if (unitSize > 0) {
                                                sourceId = desc.getByte(unitSize);
                                                unitDescriptor.setSourceId(sourceId);
                                            }
                                            DebugLog.logDebug("DataMover", new StringBuilder("Found UNIT type: ").append(unitDescriptor.getType()).append(" ID: ").append(unitDescriptor.getUnitId()).append(" SourceID: ").append(sourceId).toString());
                                            unitDescriptor.parse(desc);
                                            if (unitDescriptor.getType() == UnitType.FeatureUnit) {
                                                this.featureUnitCount++;
                                            }
                                            // Only one selector is kept; a later selector unit
                                            // replaces an earlier one.
                                            if (unitDescriptor.getType() == UnitType.SelectorUnit) {
                                                this.selectorUnit = unitDescriptor;
                                            }
                                            // Input terminals go to their own list and everything
                                            // else to the pool that the chain walks drain.
                                            if (unitDescriptor.getType() == UnitType.InputTerminal) {
                                                this.inputTerminals.add(unitDescriptor);
                                            } else {
                                                this.unitPool.add(unitDescriptor);
                                            }
                                        }
                                    }
                                } else if (type == 5) {

                                    int endpointAddress = desc.getByte(2);
                                    // Addresses of 128 or more have the direction bit set, marking
                                    // a device-to-host (input) endpoint.
                                    if (endpointAddress >= 128) {

                                        if (streamCandidate != null) {
                                            int endpointAttributes = desc.getByte(3);

                                            int maxPacketSize = desc.getWordAt4();
                                            SyncType syncType = SyncType.fromAttributes(endpointAttributes);
                                            DebugLog.logDebug("DataMover", new StringBuilder("Found Audio Endpoint Address: ").append(endpointAddress).append(" sync: ").append(syncType).append(" maxPack: ").append(maxPacketSize).append(" on interface ").append(intf.getByte(2)).toString());
                                            // These setters run for each IN endpoint, so the last
                                            // one parsed decides which interface selectFormats
                                            // searches for input formats. Example: IN endpoints on
                                            // interfaces 2 and then 3 leave interface 3.
                                            setInInterface(intf.getByte(2));
                                            setInEndpoint(endpointAddress);
                                            setInMaxPacketSize(maxPacketSize);
                                            setInSyncType(syncType);
                                            streamCandidate.maxPacketSize = maxPacketSize;
                                        }

                                    } else if (endpointAddress < 128 && endpointAddress > 0 && streamCandidate != null) {
                                        int endpointAttributes = desc.getByte(3);
                                        SyncType syncType = SyncType.fromAttributes(endpointAttributes);
                                        int maxPacketSize = desc.getWordAt4();
                                        DebugLog.logDebug("DataMover", new StringBuilder("Found Output Audio Endpoint Address: ").append(endpointAddress).append(" sync: ").append(syncType).append(" maxPack: ").append(maxPacketSize).append(" on interface ").append(intf.getByte(2)).toString());
                                        setOutInterface(intf.getByte(2));
                                        setOutEndpoint(endpointAddress);
                                        setOutSyncType(syncType);
                                        setOutMaxPacketSize(maxPacketSize);
                                        streamCandidate.maxPacketSize = maxPacketSize;
                                    }
                                }

                                desc = intf.nextSubDescriptor();
                            }
                        } else if (intf.getByte(5) == 3) {
                            getHidInterfaces().add(Integer.valueOf(intf.getByte(2)));
                            DebugLog.logDebug("DataMover", new StringBuilder("Found HID interface: ").append(intf.getByte(2)).append(" subclass: ").append(intf.getByte(6)).toString());
                        }
                        // Moves to the next alternate of the same interface, and leaves the inner
                        // loop when the lookup returns null.
                        alt++;
                        DebugLog.logDebug("DataMover", new StringBuilder("Looking for interface: ").append(ifaceIndex).append(" alt: ").append(alt).toString());
                        intf = configDescriptor.findInterface(ifaceIndex, alt);
                        if (intf == null) {
                            DebugLog.logDebug("DataMover", new StringBuilder("Got null for interface: ").append(ifaceIndex).append(" alt: ").append(alt).toString());
                        }
                        if (intf == null) {
                            break;
                        }
                    }
                }
                ifaceIndex++;
                if (ifaceIndex >= interfaceCount) {
                    break;
                }
            }

            currentConfig++;
            // maxConfigs of 1 or less ends parsing after the first configuration; a null fetch
            // also ends the outer loop.
            if (currentConfig < maxConfigs) {
                configData = nativeInterface.getDescriptor(2, currentConfig);
            } else {
                configData = null;
            }
        }

        // Runs only after every configuration is parsed, since it reads the complete format lists
        // and the last endpoint settings.
        selectFormats(discoverOutput, preferredSampleRate);

        // The chosen format replaces the provisional interface from endpoint parsing and supplies
        // the configuration, alternate and channel count. Its terminal link starts the input walk.
        if (this.inFormat != null) {
            this.inputSourceId = this.inFormat.terminalId;
            setConfigIndex(this.inFormat.config);
            setInInterface(this.inFormat.interfaceNumber);
            setInAlternateSetting(this.inFormat.alternate);
            this.inChannels = this.inFormat.channels;
            DebugLog.logDebug("DataMover", new StringBuilder("preferred sample in: ").append(this.sampleRate).append(" preferred interface: ").append(this.inFormat.interfaceNumber).append(" preferredAlternate: ").append(this.inFormat.alternate).append(" maxPack: ").append(this.inFormat.maxPacketSize).toString());
            categoriseInputUnits();
        }

        // The output side is applied only after the input walk, which may already have taken
        // shared units out of the pool.
        if (this.outFormat != null) {
            this.outputSourceId = this.outFormat.terminalId;
            setOutInterface(this.outFormat.interfaceNumber);
            setOutAlternateSetting(this.outFormat.alternate);
            this.outChannels = this.outFormat.channels;
            DebugLog.logDebug("DataMover", new StringBuilder("preferred sample out: ").append(this.outSampleRate).append(" preferred interface: ").append(this.outFormat.interfaceNumber).append(" preferredAlternate: ").append(this.outFormat.alternate).append(" maxPack: ").append(this.outFormat.maxPacketSize).toString());
            categoriseOutputUnits();
        } else if (discoverOutput) {
            DebugLog.logErrorMessage("DataMover", "Wanted USB out but did not find it");
        }

        // HID interfaces are detached first, without alternate resets, while the highest HID
        // number is tracked.
        int maxHidId = 0;
        for (Object o : getHidInterfaces()) {
            int linkId = (Integer) o;
            detachInterface(linkId, false);
            if (linkId > maxHidId) {
                maxHidId = linkId;
            }
        }

        try {
            Thread.sleep(70L);
        } catch (Exception ignored) {
        }

        // Raises the bound to the highest of the HID, control, input and output interface numbers.
        if (getControlInterface() > maxHidId) {
            maxHidId = getControlInterface();
        }
        if (getInInterface() > maxHidId) {
            maxHidId = getInInterface();
        }
        if (getOutInterface() > maxHidId) {
            maxHidId = getOutInterface();
        }

        // Every other interface number from 0 up to that bound is detached with alternate resets
        // between retries. Example: HID 3, control 0, input 2 and output 1 detach 0, 1 and 2 this
        // way.
        for (int i = 0; i <= maxHidId; i++) {
            if (!getHidInterfaces().contains(i)) {
                detachInterface(i, true);
            }
        }

        try {
            Thread.sleep(50L);
        } catch (Exception ignored) {
        }
        nativeInterface.clearHalt((short) getControlInterface());
        nativeInterface.clearHalt((short) getInInterface());
        try {
            Thread.sleep(50L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Matching is case-sensitive, so only the six listed spellings count; null is never a match.
     */
    private static boolean isSonyDevice(String value) {
        return value != null && (value.contains("Sony")
                || value.contains("sony")
                || value.contains("SONY")
                || value.contains("SEMC")
                || value.contains("Xperia")
                || value.contains("XPERIA"));
    }

    /**
     * Zero passes silently. Any other code becomes an Exception carrying the code, rethrown
     * through sneakyThrow so that callers need no throws clause.
     */
    private static void checkResult(int result) {
        try {
            if (result != 0) {
                throw new Exception(new StringBuilder("Error return code from native interface: ").append(result).toString());
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * First walks upstream from the input terminal link and moves matching units from the pool
     * into inputChain, marking feature units as the input unit. Then, if a selector unit has more
     * than one source, it chases each source path and picks the one whose input terminal ranks
     * best.
     */
    private void categoriseInputUnits() {
        if (this.inputSourceId >= 0) {
            DebugLog.logDebug("DataMover", new StringBuilder("Categorising IN starting from: ").append(this.inputSourceId).toString());
            // Walks upstream from the chosen format's terminal link: find the unit whose id
            // equals the target, then follow that unit's source id. If the chain already holds
            // units, the walk resumes from the last one's source id.
            int targetId = this.inputSourceId;
            Iterator iterator = this.inputChain.iterator();
            while (iterator.hasNext()) {
                targetId = ((UnitDescriptor) iterator.next()).getSourceId();
            }
            boolean foundNext = true;
            while (foundNext) {
                // Scans a snapshot array because matched units are removed from the pool during
                // the scan.
                UnitDescriptor[] units = (UnitDescriptor[]) this.unitPool.toArray(new UnitDescriptor[0]);
                DebugLog.logDebug("DataMover", new StringBuilder("Categorising: ").append(units.length).append(" units ").toString());
                int foundCount = 0;
                for (int i = 0; i < units.length; i++) {
                    UnitDescriptor u = units[i];
                    DebugLog.logDebug("DataMover", new StringBuilder("Categorising looking for: ").append(targetId).append(" found: ").append(u.getSourceId()).toString());
                    if (u.getUnitId() == targetId) {
                        foundCount++;
                        DebugLog.logDebug("DataMover", new StringBuilder("Categorising adding to chain: ").append(u.getUnitId()).append(" type: ").append(u.getType()).append(" sourceId: ").append(u.getSourceId()).toString());
                        this.unitPool.remove(u);
                        this.inputChain.add(u);
                        if (u.getType() == UnitType.FeatureUnit) {
                            setInputUnit(u);
                            DebugLog.logDebug("DataMover", new StringBuilder("Found feature unit ID: ").append(u.getUnitId()).toString());
                        }
                        // Following the source id lets one scan take several hops when units lie
                        // in list order. Example: target 6 finds unit 6 with source 4, and unit 4
                        // later in the array also matches in the same scan. A scan with no match
                        // ends the walk; input terminals are never in the pool, so the walk stops
                        // before them.
                        targetId = u.getSourceId();
                    }
                }
                if (foundCount == 0) {
                    foundNext = false;
                }
            }
        }

        // Runs only when a selector was parsed and has at least two sources.
        if (this.selectorUnit != null && this.selectorUnit.sourceIds != null && this.selectorUnit.sourceIds.size() > 1) {
            DebugLog.logDebug("DataMover", "Chasing chains for selector unit");

            TerminalType[] srcTerminals = new TerminalType[this.selectorUnit.sourceIds.size()];
            UnitDescriptor[] srcFeatures = new UnitDescriptor[this.selectorUnit.sourceIds.size()];

            for (int chain = 0; chain < this.selectorUnit.sourceIds.size(); chain++) {
                srcFeatures[chain] = null;
                srcTerminals[chain] = null;
                int sourceId = ((Integer) this.selectorUnit.sourceIds.get(chain)).intValue();
                DebugLog.logDebug("DataMover", new StringBuilder("Chasing sel chain for input unit: ").append(sourceId).toString());
                boolean keepLooking = true;
                int step = 0;
                // Each source path is followed upstream for at most 20 hops. It also stops at a
                // missing unit, a mixer, an input terminal or a source id of 0 or less, though the
                // unit that gave that id is still examined.
                for (; keepLooking && step < 20; step++) {
                    // Searches the pool, the input chain and the input terminals, so paths that
                    // run through units already claimed by the input walk can still be followed.
                    UnitDescriptor subUnit = findUnit(this.unitPool, this.inputChain, this.inputTerminals, sourceId);
                    if (subUnit == null) {
                        keepLooking = false;
                    } else {
                        sourceId = subUnit.getSourceId();
                        if (sourceId <= 0) {
                            keepLooking = false;
                        }
                    }

                    if (subUnit != null) {
                        if (subUnit.getType() == UnitType.InputTerminal) {
                            srcTerminals[chain] = subUnit.terminalType;
                            DebugLog.logDebug("DataMover", new StringBuilder("Got input unit: ").append(subUnit.terminalType.getDescription()).toString());
                            keepLooking = false;
                        } else if (subUnit.getType() == UnitType.MixerUnit) {
                            DebugLog.logDebug("DataMover", "Stopping at mixer");
                            keepLooking = false;
                        } else if (subUnit.getType() == UnitType.FeatureUnit) {
                            // A later feature unit on the same path overwrites an earlier one, so
                            // the one kept is the feature unit nearest the terminal.
                            srcFeatures[chain] = subUnit;
                            DebugLog.logDebug("DataMover", new StringBuilder("Found a feature unit: ").append(subUnit.getUnitId()).toString());
                        }
                    }
                }
            }

            // Picks the path whose input terminal has the lowest TerminalType ordinal; on a tie
            // the earlier path stays. Example: ordinals 5 and 2 choose path 1. Paths that never
            // reached a terminal are ignored.
            int bestOrd = 99999;
            int bestIndex = -1;
            int rank = 0;
            while (rank < srcTerminals.length) {
                if (srcTerminals[rank] != null && srcTerminals[rank].ordinal() < bestOrd) {
                    bestOrd = srcTerminals[rank].ordinal();
                    bestIndex = rank;
                }
                rank++;
            }

            if (bestIndex >= 0) {
                // Selector inputs are numbered from 1, so path 0 becomes selectorValue 1.
                selectorValue = bestIndex + 1;
                UnitDescriptor best = srcFeatures[bestIndex];
                if (best != null) {
                    setInputUnit(best);
                    DebugLog.logDebug("DataMover", new StringBuilder("Setting feature unit from Preferred Selector input ID: ").append(best.getUnitId()).toString());
                }
            }

            DebugLog.logDebug("DataMover", "Done chasing chains for selector unit");
        }
    }

    /**
     * Walks downstream from the output format's terminal link, moving each unit that consumes the
     * current id from the pool into outputChain. If no feature unit turns up and more than one
     * exists, it tries the associated-terminal fallback.
     */
    private void categoriseOutputUnits() {
        if (this.outputSourceId >= 0) {
            DebugLog.logDebug("DataMover", new StringBuilder("Categorising OUT starting from: ").append(this.outputSourceId).toString());
            // Walks downstream, unlike the input side: find a unit whose source id equals the
            // current id, then continue from that unit's own id. Every feature unit met is
            // added through addOutputUnit.
            int sourceId = this.outputSourceId;
            Iterator iterator = this.outputChain.iterator();
            while (iterator.hasNext()) {
                sourceId = ((UnitDescriptor) iterator.next()).getUnitId();
            }
            boolean foundNext = true;
            while (foundNext) {
                // Works on a snapshot because matched units are removed from the pool mid-scan.
                UnitDescriptor[] units = (UnitDescriptor[]) this.unitPool.toArray(new UnitDescriptor[0]);
                DebugLog.logDebug("DataMover", new StringBuilder("Categorising: ").append(units.length).append(" units ").toString());
                int foundCount = 0;
                for (int i = 0; i < units.length; i++) {
                    UnitDescriptor unit = units[i];
                    DebugLog.logDebug("DataMover", new StringBuilder("Categorising looking for: ").append(sourceId).append(" found: ").append(unit.getSourceId()).toString());
                    if (unit.getSourceId() == sourceId) {
                        foundCount++;
                        DebugLog.logDebug("DataMover", new StringBuilder("Categorising adding to chain: ").append(unit.getUnitId()).append(" type: ").append(unit.getType()).append(" sourceId: ").append(unit.getSourceId()).toString());
                        this.unitPool.remove(unit);
                        this.outputChain.add(unit);
                        if (unit.getType() == UnitType.FeatureUnit) {
                            addOutputUnit(unit);
                            DebugLog.logDebug("DataMover", new StringBuilder("Found feature unit ID: ").append(unit.getUnitId()).toString());
                        }
                        // After a match the search id becomes this unit's id, so a sibling later
                        // in the array with the old source no longer matches. Example: from id 1,
                        // unit 2 with source 1 is taken, then unit 5 with source 2.
                        sourceId = unit.getUnitId();
                    }
                }
                if (foundCount == 0) {
                    foundNext = false;
                }
            }
            // Fallback when the walk collected no feature unit but the device has more than one.
            // The input terminal whose id equals outputSourceId supplies its associated
            // terminal. The walk then continues upstream from there until the first feature unit.
            if (getOutputUnits().size() <= 0 && this.featureUnitCount > 1) {
                DebugLog.logDebug("DataMover", "Feature unit not found ... trying associated terminal: ");
                int associated = -1;
                Iterator iterator2 = this.inputTerminals.iterator();
                while (iterator2.hasNext()) {
                    UnitDescriptor u = (UnitDescriptor) iterator2.next();
                    if (u.getUnitId() == this.outputSourceId) {
                        DebugLog.logDebug("DataMover", new StringBuilder("Found unit: ").append(this.outputSourceId).append(" associatedTerminal: ").append(u.getAssociatedTerminal()).toString());
                        if (u.getAssociatedTerminal() > 0) {
                            associated = u.getAssociatedTerminal();
                        }
                    }
                }

                if (associated > 0) {
                    boolean featureFound = false;
                    UnitDescriptor featureUnit = null;
                    int count;
                    // Follows the chain from the associated terminal until a feature unit is found
                    // or no more units are removed from the pool.
                    for (boolean removedAny = true; removedAny; removedAny = count > 0) {
                        UnitDescriptor[] gotUnits = (UnitDescriptor[]) this.unitPool.toArray(new UnitDescriptor[0]);
                        count = 0;
                        for (UnitDescriptor u2 : gotUnits) {
                            // Once a feature unit is found, or the chain reaches id 0, the rest of
                            // the snapshot is skipped. Units passed on the way leave the pool
                            // without joining any chain.
                            if (!featureFound && associated != 0) {
                                DebugLog.logDebug("DataMover", "Looking for unit ID: " + associated + " Got: " + u2.getUnitId());
                                if (u2.getUnitId() == associated) {
                                    this.unitPool.remove(u2);
                                    count++;
                                    if (u2.getType() == UnitType.FeatureUnit) {
                                        DebugLog.logDebug("DataMover", new StringBuilder("Found feature unit ID: ").append(u2.getUnitId()).toString());
                                        featureUnit = u2;
                                        featureFound = true;
                                    }
                                    associated = u2.getSourceId();
                                }
                            }
                        }
                    }

                    if (featureUnit != null) {
                        addOutputUnit(featureUnit);
                    }
                }
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so any throwable, checked or not, leaves as is. The declared
        // return type lets callers write throw sneakyThrow(t), so the branch counts as ending; a
        // value is never returned.
        throw (T) thrown;
    }
}
