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
        this.stage = stage;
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
        int slots = 14;
        startTime = racer.distance;
        time = startTime;
        int segment = segmentIndex;
        int step = 0;
        int started = 0;
        int slot = 0;
        do
        {
            if(slot >= 60)
                break;
            if(time > segments[segment].stepCount)
            {
                segment++;
                if(segment >= segments.length)
                {
                    segment = 0;
                    time = 0;
                }
            }
            for(int n = 0; n < slots; n++)
            {
                // Only a step's first slot carries the difficulty; the others are zero so it is
                // summed once.
                if(started == 0)
                {
                    samples[slot] = segments[segment].difficultyLevel;
                    sampleIndex[slot] = time;
                    started = 1;
                } else
                {
                    samples[slot] = 0;
                }
                if(++slot >= 60)
                    break;
            }

            if(slot >= 60)
                break;
            time++;
            if(++step > 0)
                slots = 14 / step;
            if(slots <= 0)
                slots = 1;
            started = 0;
        } while(true);
    }

    // Accumulates the samples into the curve and narrows both edges toward the centre.
    final void computeProjection()
    {
        int curve = 120;
        int left = -130 + offsetX;
        int right = 370 + offsetX;
        int bend = 0;
        for(int row = 0; row < 60; row++)
        {
            bend += samples[row];
            // The divisor falls from 61 to 2, so it is never zero.
            curve += bend / (61 - row);
            curveY[row] = curve;
            // Each edge moves row/65 of its distance toward 120 and is stored as its distance from
            // 120; with offsetX 0 both run from 250 at row 0 to 24 at row 59.
            int leftX = left + (row * Math.abs(left - 120)) / 65;
            leftEdge[row] = Math.abs(120 - leftX);
            rightEdge[row] = Math.abs(120 - (right - (row * Math.abs(right - 120)) / 65));
        }

    }

    RacerStage stage;
    Racer racer;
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
