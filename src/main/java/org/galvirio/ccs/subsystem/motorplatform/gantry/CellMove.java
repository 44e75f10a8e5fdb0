package org.galvirio.ccs.subsystem.motorplatform.gantry;

public class CellMove {

    public static final int TABLE_SIZE = 20;          //number of entries in each table, not including sentinel at end
    public static final int DOWNWARD_INTERVAL_INDEX = 100;
    /**
     * Tables sit back to back from 100, each with a slot for its sentinel: downward interval 100,
     * downward threshold 121, upward interval 142, upward threshold 163, raft offset 184.
     */
    public static final int DOWNWARD_THRESHOLD_INDEX = DOWNWARD_INTERVAL_INDEX + TABLE_SIZE + 1;
    public static final int UPWARD_INTERVAL_INDEX = DOWNWARD_THRESHOLD_INDEX + TABLE_SIZE + 1;
    public static final int UPWARD_THRESHOLD_INDEX = UPWARD_INTERVAL_INDEX + TABLE_SIZE + 1;
    public static final int RAFT_OFFSET_INDEX = UPWARD_THRESHOLD_INDEX + TABLE_SIZE + 1;

    public static final double SENTINEL = 1e9;

}
