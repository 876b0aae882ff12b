/*
 * Records the last successful check and decides whether a new one is due after one day.
 */
package live.linghe.privateinput;

final class RecentCompatibilityCadence {
    static final long DAY_MS=24L*60L*60L*1000L;
    final String binding;
    long successWall=-1L;
    long successUptime=-1L;
    String successBoot="";

    RecentCompatibilityCadence(String binding){this.binding=binding;}

    /**
     * Within the same boot, uptime measures the gap so wall-clock changes don't count. Otherwise
     * wall time is used, and a clock set back before the last success counts as due, as do missing
     * readings.
     */
    boolean due(long wallNow,long uptimeNow,String bootNow){
        if(wallNow<0||uptimeNow<0||bootNow==null||bootNow.isEmpty())return true;
        if(successWall<0||successUptime<0||successBoot.isEmpty())return true;
        if(successBoot.equals(bootNow)&&uptimeNow>=successUptime)return uptimeNow-successUptime>=DAY_MS;
        return wallNow<successWall||wallNow-successWall>=DAY_MS;
    }

    void succeeded(long wall,long uptime,String boot){successWall=wall;successUptime=uptime;successBoot=boot;}
}
