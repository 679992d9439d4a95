package NorriTor;

public final class Road
{

    public Road(RacerStage stage)
    {
        samples = new byte[60];
        curveY = new int[60];
        leftEdge = new int[60];
        rightEdge = new int[60];
        sampleIndex = new int[60];
        state = stage;
        reset();
    }

    public void reset()
    {
        segmentIndex = 0;
        offsetX = 0;
        for(int i = 0; i < samples.length; i++)
        {
            samples[i] = 0;
            curveY[i] = 0;
            leftEdge[i] = 0;
            rightEdge[i] = 0;
            sampleIndex[i] = -1;
        }

    }

    final void setOffsetX(int i)
    {
        offsetX = i;
    }

    // Places one segment value per step into the samples; steps get shorter
    // the farther they are from the start.
    public void fillSamples()
    {
        // Samples per step run 14, 14, 7, 4, 3, 2, 2, 2, then 1, so the 60 slots hold 20 steps.
        int k2 = 14;
        startTime = clock.distance;
        time = startTime;
        int j = segmentIndex;
        int k = 0;
        int k1 = 0;
        int i2 = 0;
        do
        {
            if(i2 >= 60)
                break;
            if(time > segments[j].stepCount)
            {
                j++;
                if(j >= segments.length)
                {
                    j = 0;
                    time = 0;
                }
            }
            for(int k3 = 0; k3 < k2; k3++)
            {
                // Only a step's first slot carries the difficulty; the others are zero so it is
                // summed once.
                if(k1 == 0)
                {
                    samples[i2] = segments[j].difficultyLevel;
                    sampleIndex[i2] = time;
                    k1 = 1;
                } else
                {
                    samples[i2] = 0;
                }
                if(++i2 >= 60)
                    break;
            }

            if(i2 >= 60)
                break;
            time++;
            if(++k > 0)
                k2 = 14 / k;
            if(k2 <= 0)
                k2 = 1;
            k1 = 0;
        } while(true);
    }

    // Accumulates the samples into the curve and narrows both edges toward the centre.
    final void computeProjection()
    {
        int i1 = 120;
        int i2 = -130 + offsetX;
        int i3 = 370 + offsetX;
        int l3 = 0;
        int l4 = 0;
        for(int j = 0; j < 60; j++)
        {
            l3 += samples[j];
            // The divisor falls from 61 to 2, so it is never zero.
            i1 += l3 / (61 - l4);
            curveY[j] = i1;
            // Each edge moves l4/65 of its distance toward 120 and is stored as its distance from
            // 120; with offsetX 0 both run from 250 at row 0 to 24 at row 59.
            int k = i2 + (l4 * Math.abs(i2 - 120)) / 65;
            int l = Math.abs(120 - (i3 - (l4 * Math.abs(i3 - 120)) / 65));
            int i4 = Math.abs(120 - k);
            leftEdge[j] = i4;
            rightEdge[j] = l;
            l4++;
        }

    }

    RacerStage state;
    Racer clock;
    StepRecord segments[];
    int segmentIndex;
    private byte samples[];
    int curveY[];
    int leftEdge[];
    int rightEdge[];
    int offsetX;
    private int sampleIndex[];
    int startTime;
    int time;
}
