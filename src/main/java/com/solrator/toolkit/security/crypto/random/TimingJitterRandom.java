package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.security.crypto.digest.SHA512;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.ByteArray;

/**
 * This class implements a random number generator based on timing jitter
 * of the system clock.
 *
 */
class TimingJitterRandom
{
    // Random value and timing sample tables
    private long[][] valueTable = new long[stageTotal][tableSize];
    private long[] valueTableIndex = new long[stageTotal];
    private long[][] timeTable = new long[stageTotal][tableSize];
    private long[] timeTableIndex = new long[stageTotal];

    // State variables for stage operation
    private long[] stageCounts = new long[stageTotal];
    private long[] stageSums = new long[stageTotal];
    private long[] stageTimeSums = new long[stageTotal];

    // Control parameters
    private static int sampleCount = 16;
    /**
     * tableSize and stageTotal size the instance arrays above; the static values are set before
     * any instance is constructed. stageWeights must have at least tableSize + 1 entries, because
     * a table position can reach tableSize.
     */
    private static int tableSize = 16;
    private static int stageTotal = 5;
    private static int minStageCount = 4;
    private static int bitsPerSample = 10;

    // Values for calculation of stage weight
    private static long[] stageWeights = {0, 0, 10, 16, 20, 23, 26, 28, 30, 32,
        33, 35, 36, 37, 38, 39, 40, 41};

    /**
     * Generate and return a random number.
     *
     * @param iBytes The number of random bits to generate; the result holds
     * this many bits rounded up to whole bytes (at least one byte).
     * @return The generated random number.
     */
    synchronized byte[] generateBytes(int iBytes)
    {
        // Refuses to run unless crypto operations are currently allowed, before any shared table
        // state is touched.
        SecurityEngine.assertCryptoOperationsAllowed();
        // Initialization
        long[] lStageWeightSum = new long[stageTotal];
        long[] sampleTimes = new long[sampleCount + 1];
        long[] sampleValues = new long[sampleCount + 1];
        StringBuffer outputBuffer = new StringBuffer();

        // Every call starts from empty stages. Old table contents stay in the arrays, but with the
        // indexes at 0 the searches in updateStage never read them.
        for (int i = 0; i < stageTotal; i++)
        {
            valueTableIndex[i] = 0;
            timeTableIndex[i] = 0;
            stageCounts[i] = 0;
            stageSums[i] = 0;
            stageTimeSums[i] = 0;
            lStageWeightSum[i] = 0;
        }

        // Target stage weight is ten times iBytes. For example, iBytes = 20 gives a target of 200
        // and later (20 + 7) / 8 = 3 output bytes. With iBytes = 0 the target is 0, so the first
        // updateStage call already reports success.
        int iBitsGenerated = iBytes * bitsPerSample;

        // Do until the requested number of bits are produced
        do
        {
            // Each round takes sampleCount + 1 (17) fresh timings. All of them are hashed, but
            // accumulateStages only weighs indexes 1..sampleCount.
            sampleTimings(sampleValues, sampleTimes);

            for (int tablePosition = 0; tablePosition <= sampleCount;
                 tablePosition++)
            {
                // Spin counts and elapsed times go into the hash input as decimal text, in sample
                // order.
                outputBuffer.append(Long.toString(sampleTimes[tablePosition]));
                outputBuffer.
                    append(Long.toString(sampleValues[tablePosition]));
            }
        }
        // Repeats until some single stage's weight sum reaches the target; weight from earlier
        // rounds is kept.
        while (!accumulateStages(lStageWeightSum, iBitsGenerated,
                                 sampleValues, sampleTimes));

        // Hash generated data buffer using SHA-512
        int iBytesGenerated = (iBitsGenerated / bitsPerSample + 7) / 8;
        // Guarantees at least one output byte, for example when iBytes is 0.
        if (iBytesGenerated == 0)
        {
            iBytesGenerated = 1;
        }

        SHA512 sha512 = new SHA512();
        int iBlock = 0;
        ByteArray randomBytes = new ByteArray();
        // Each pass appends one 64-byte SHA-512 block. The low byte of the block counter separates
        // successive blocks of the same buffer.
        while (randomBytes.getLength() < iBytesGenerated)
        {
            sha512.update((outputBuffer.toString()).getBytes());
            sha512.update((byte)iBlock++);
            randomBytes.append(sha512.digest((outputBuffer.toString()).getBytes()));
        }

        // Truncate buffer to requested number of bytes
        randomBytes.truncate(iBytesGenerated);

        return randomBytes.getArray();
    }

    /**
     * For each sample, counts loop iterations until the millisecond clock
     * changes, storing the count in lSampleValue[] and the elapsed time in
     * lSampleTime[].
     * @param lSampleValue long[]
     * @param lSampleTime long[]
     */
    private void sampleTimings(long[] lSampleValue, long[] lSampleTime)
    {
        // Index 0 begins partway through a clock tick, so its count is only partial. That is why
        // accumulateStages skips it.
        for (int i = 0; i <= sampleCount; i++)
        {
            long startTime;
            lSampleValue[i] = 0;
            startTime = System.currentTimeMillis();

            // Do something to delay
            do
            {
                // The spin count until the millisecond clock changes depends on CPU speed,
                // scheduling and clock granularity.
                lSampleValue[i]++;
            }
            while (startTime == (lSampleTime[i] = System.currentTimeMillis()));

            // Usually 1 ms. It is larger when the thread was descheduled or the clock ticks more
            // coarsely.
            lSampleTime[i] -= startTime;
        }
    }

    /**
     * Moves the sample value and time to the front of the stage tables, adds
     * the weights of their previous positions to the stage sum and reports
     * whether the requested number of bits has been reached.
     */
    private boolean updateStage(int iStage, long[] lStageWeightSum,
                                long lBitsRequested,
                                long lSampleValue, long lSampleTime,
                                long[] lValueTable, long[] lValueTableIndex,
                                long[] lTimeTable, long[] lTimeTableIndex)
    {
        // Both tables are move-to-front lists. The further back a value was found, the more weight
        // it earns. A value equal to the newest entry (position 0) or the next one (position 1)
        // earns nothing.
        int valueTablePosition;
        int timeTablePosition;
        long lValueTemp = lSampleValue;

        // Search for the sample value
        for (valueTablePosition = 0;
             (valueTablePosition < lValueTableIndex[iStage] &&
              lSampleValue != lValueTable[valueTablePosition]);
             valueTablePosition++)
        {
            // Shift value table values
            long lValueTemp2 = lValueTable[valueTablePosition];
            // Shifts each passed-over entry one slot back while searching, so the sample ends up
            // at the front.
            lValueTable[valueTablePosition] = lValueTemp;
            lValueTemp = lValueTemp2;
        }

        // Commit sampled value if table not full
        if (valueTablePosition < tableSize)
        {
            // When the value was not found and the table was already full, position equals
            // tableSize. The oldest entry is then dropped and stageWeights[16] is credited.
            lValueTable[valueTablePosition] = lValueTemp;
            if (valueTablePosition == lValueTableIndex[iStage])
            {
                // The used count grows only when a new value was appended, never when an existing
                // one moved.
                lValueTableIndex[iStage]++;
            }
        }
        lStageWeightSum[iStage] += stageWeights[valueTablePosition];
        lValueTemp = lSampleTime;

        // Search for time sample values
        for (timeTablePosition = 0;
             (timeTablePosition < lTimeTableIndex[iStage] &&
              lSampleTime != lTimeTable[timeTablePosition]);
             timeTablePosition++)
        {
            // Shift time table values
            long lValueTemp2 = lTimeTable[timeTablePosition];
            lTimeTable[timeTablePosition] = lValueTemp;
            lValueTemp = lValueTemp2;
        }

        // Commit sampled value if table not full
        if (timeTablePosition < tableSize)
        {
            lTimeTable[timeTablePosition] = lValueTemp;
            if (timeTablePosition == lTimeTableIndex[iStage])
            {
                lTimeTableIndex[iStage]++;
            }
        }
        lStageWeightSum[iStage] += stageWeights[timeTablePosition];

        // The target is checked per stage, not against the sum over all stages.
        return lStageWeightSum[iStage] >= lBitsRequested;
    }

   /**
    * Feeds the samples into the stages, accumulating them into higher stages.
    * @return True if data generation is complete.
    */
    private boolean accumulateStages(long[] lStageWeightSum,
                                     long lBitsRequested,
                                     long[] lSampleValue, long[] lSampleTime)
   {
       // Iterate through added time samples
       for (int iTimeQueue = 1; iTimeQueue <= sampleCount; iTimeQueue++)
       {
           // Stage 0 sees every raw sample (value and elapsed time).
           if (updateStage(0, lStageWeightSum, lBitsRequested,
                           lSampleValue[iTimeQueue],
                           lSampleTime[iTimeQueue],
                           valueTable[0], valueTableIndex,
                           timeTable[0], timeTableIndex))
           {
               // Updating stage indicates that no more processing necessary
               return true;
           }

           boolean bContinueUpdate = true;

           // Accumulate time sample
           stageSums[1] += lSampleValue[iTimeQueue];
           stageTimeSums[1] += lSampleTime[iTimeQueue];
           stageCounts[1]++;

           for (int iStage = 1; (iStage < stageTotal) && bContinueUpdate;
                iStage++)
           {
               if (stageCounts[iStage] >= minStageCount)
               {
                   // Update next higher weight stage
                   if (iStage < stageTotal - 1)
                   {
                       // The top stage (stageTotal - 1) has no higher stage to feed.
                       stageSums[iStage + 1] += stageSums[iStage];
                       stageTimeSums[iStage + 1] += stageTimeSums[iStage];
                       stageCounts[iStage + 1]++;
                   }

                   if (updateStage(iStage, lStageWeightSum, lBitsRequested,
                                   stageSums[iStage], stageTimeSums[iStage],
                                   valueTable[iStage], valueTableIndex,
                                   timeTable[iStage], timeTableIndex))
                   {
                       return true;
                   }

                   // The stage restarts its accumulation after its sum has been entered into its
                   // tables.
                   stageCounts[iStage] = 0;
                   stageSums[iStage] = 0;
                   stageTimeSums[iStage] = 0;
               }
               else
               {
                   // Higher stages cannot have changed this time, so the cascade stops.
                   bContinueUpdate = false;
               }
           }
       }
       return false;
   }
}
