/*
 * Holds a byte-rate budget derived from a kbps limit, plus its update time.
 */
package app.remote;

public final class RateBucket {

    public final double baseRate;
    public final double lowRate;
    public double rate;
    public long lastUpdate;

    public RateBucket(int kbps, long now) {
        // kbps below 1 counts as 1; 800 gives 800/8*1.5 = 150, so lowRate is 45.
        this.baseRate = Math.max(1, kbps) / 8.0 * 1.5;
        this.lowRate = baseRate * 0.3;
        this.rate = lowRate;
        this.lastUpdate = now;
    }
}
