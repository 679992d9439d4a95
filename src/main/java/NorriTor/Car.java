package NorriTor;

public final class Car
{

    public Car(int amount, byte unit, int x, int y)
    {
        this.amount = amount;
        this.x = x;
        this.y = y;
        this.unit = 1;
        finished = false;

    }

    public void tick()
    {
        if(ticks > 10)
        {
            return;
        }

        // The first ten calls each decrement y, so the popup rises; from then on ticks stays at 10
        // and every call sets finished.
        if(ticks < 10)
        {
            ticks++;
            y--;
            return;
        }
        finished = true;
    }

    public int amount;
    public int x;
    public int y;
    public byte unit;
    public boolean finished;
    private byte ticks;
}
