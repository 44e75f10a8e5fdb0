package org.galvirio.ccs.subsystem.motorplatform.gantry;

public class ReadIO {

    public static final int DIGITAL_INPUT = 0;
    public static final int DIGITAL_OUTPUT = 1;
    public static final int ANALOG_INPUT = 2;

    public static final int POLLING_INTERVAL_INDEX = 10;
    public static final int DESCRIPTOR_COUNT_INDEX = 11;
    public static final int MAX_DESCRIPTOR_COUNT = 19;
    /**
     * Descriptors occupy slots 12 to 30, just below the completion code at 31.
     */
    public static final int DESCRIPTOR_LIST_INDEX = 12;

    public static final int COMPLETION_CODE_INDEX = 31;
    public static final int DATA_INDEX = 32;

    /*
    Packs the axis number, the I/O type code, the channel (analog input)
    or port (digital I/O) and the bit number into one decimal descriptor.
    */
    public static int descriptor(int axisNum, int typeCode, int channelOrPort, int bit) {
        // For example, axis 2, analog input (2), channel 3, bit 0 gives 2230. Type, channel or
        // port, and bit must each stay within 0 to 9.
        return 1000*axisNum + 100*typeCode + 10*channelOrPort + bit;
    }
}
