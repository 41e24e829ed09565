package unnamed;

interface Actor {
    /**
     * Distances, in pixels, for the distance bands of the type 31 and 32 minions (getDistanceBand).
     * attackRange is the middle band edge and the radius a minion closes to before attacking; it
     * sits inside the 80 px leap band of type 32. maxRange is the far band edge.
     */
    interface Ranges {
        int attackRange = 60;
        int maxRange = 160;
    }
}
