/*
 * Holds a difficulty level and a step count in public fields.
 */
package NorriTor;

public final class StepRecord
{
	public byte difficultyLevel;
	public int stepCount;
}
