package NorriTor;

public final class Car
{

    public Car(int i, byte byte0, int j, int k)
    {
        position = i;
        speed = j;
        lapsLeft = k;
        gear = 1;
        finished = false;

    }

    public void tick()
    {
        if(ticks > 10)
        {
            return;
        }

        // The first ten calls each decrement lapsLeft; from then on ticks stays at 10 and every
        // call sets finished.
        if(ticks < 10)
        {
            ticks++;
            lapsLeft--;
            return;
        }
        finished = true;
    }

    public int position;
    public int speed;
    public int lapsLeft;
    public byte gear;
    public boolean finished;
    private byte ticks;
}
