/*
 * Holds the filter choices that the transaction, completed-mission and available-mission lists
 * read and write through plain getters and setters. Date bounds are stored as Long, status filters
 * as List<Integer>, and they stay null until a caller sets them. The two step tables start from
 * built-in ranges and are replaced together whenever setAvailableMissionFilters runs. The user's
 * choices (min price, max distance, sort flags) are stored apart from the server bounds saved by
 * that same call.
 */
package ru.brilalin.audit.datamanager;

import java.util.List;

/**
 * In-memory holder of the current list filters: transactions, completed missions and available
 * missions. The available-mission seek bars index the price and distance step tables, which
 * setAvailableMissionFilters rebuilds from the ranges the server sends.
 */
public class FiltersCache {
    /**
     * Every step table has exactly this many entries, so index 0 is always the range's lower end
     * and index 19 is always its upper end.
     */
    private static final int FILTER_STEPS_COUNT = 20;

    private Long transactionsStartDateFilter;
    private Long transactionsEndDateFilter;
    private List<Integer> transactionsStatusesFilter;

    private List<Integer> completedMissionStatusesFilter;
    private Long completedMissionStartDateFilter;
    private Long completedMissionEndDateFilter;

    /**
     * Defaults used until setAvailableMissionFilters is called. For distance, 300 to 10000 gives
     * 300, 811, 1321, ... 10000, because each step adds about 9700 / 19 ≈ 510.5 before rounding.
     */
    private int[] availableMissionsPriceFilterSteps = getSteps(0, 1000);
    private int[] availableMissionsDistanceFilterSteps = getSteps(300, 10000);
    /**
     * The boxed fields below are null until their setter runs. The setters take primitives, so
     * once a field is set it never goes back to null.
     */
    private Boolean availableMissionsCheapFirst;
    private Integer availableMissionsMinPrice;
    private Integer availableMissionsMaxDistance;
    private boolean availableMissionsNearestToMeSortingEnabled;
    /**
     * Set only by setAvailableMissionFilters. They hold the server's bounds, not the user's
     * choice.
     */
    private Integer availableMissionsFilterMinPrice;
    private Integer availableMissionsFilterMaxDistance;

    /**
     * Steps run evenly from min to max, both included: 0 to 1000 gives 0, 52, 105, ... 1000.
     */
    private static int[] getSteps(int min, int max) {
        int[] steps = new int[FILTER_STEPS_COUNT];
        for (int i = 0; i < FILTER_STEPS_COUNT; i++) {
            // The cast to double keeps the division exact until Math.round. Integer division would
            // floor each step, and the last entry might fall short of max. At i = 19 the fraction
            // is exactly 1, so the table ends on max.
            steps[i] = min + (int) Math.round((double) (max - min) * i / (FILTER_STEPS_COUNT - 1));
        }
        return steps;
    }

    /**
     * Rebuilds both tables and stores the lower price bound and the upper distance bound. maxPrice
     * and minDistance shape only the tables. The ranges are not checked, so min greater than max
     * gives a descending table.
     */
    public void setAvailableMissionFilters(int minPrice, int maxPrice, int minDistance, int maxDistance) {
        availableMissionsPriceFilterSteps = getSteps(minPrice, maxPrice);
        availableMissionsDistanceFilterSteps = getSteps(minDistance, maxDistance);
        availableMissionsFilterMinPrice = minPrice;
        availableMissionsFilterMaxDistance = maxDistance;
    }

    public Long getTransactionsStartDateFilter() {
        return transactionsStartDateFilter;
    }

    public void setTransactionsStartDateFilter(Long transactionsStartDateFilter) {
        this.transactionsStartDateFilter = transactionsStartDateFilter;
    }

    public Long getTransactionsEndDateFilter() {
        return transactionsEndDateFilter;
    }

    public void setTransactionsEndDateFilter(Long transactionsEndDateFilter) {
        this.transactionsEndDateFilter = transactionsEndDateFilter;
    }

    public List<Integer> getTransactionsStatusesFilter() {
        return transactionsStatusesFilter;
    }

    public void setTransactionsStatusesFilter(List<Integer> transactionsStatusesFilter) {
        this.transactionsStatusesFilter = transactionsStatusesFilter;
    }

    public List<Integer> getCompletedMissionStatusesFilter() {
        return completedMissionStatusesFilter;
    }

    public void setCompletedMissionStatusesFilter(List<Integer> completedMissionStatusesFilter) {
        this.completedMissionStatusesFilter = completedMissionStatusesFilter;
    }

    public Long getCompletedMissionStartDateFilter() {
        return completedMissionStartDateFilter;
    }

    public void setCompletedMissionStartDateFilter(Long completedMissionStartDateFilter) {
        this.completedMissionStartDateFilter = completedMissionStartDateFilter;
    }

    public Long getCompletedMissionEndDateFilter() {
        return completedMissionEndDateFilter;
    }

    public void setCompletedMissionEndDateFilter(Long completedMissionEndDateFilter) {
        this.completedMissionEndDateFilter = completedMissionEndDateFilter;
    }

    /**
     * Returns the stored array itself, so writing into it changes the cache.
     */
    public int[] getAvailableMissionsPriceFilterSteps() {
        return availableMissionsPriceFilterSteps;
    }

    public int[] getAvailableMissionsDistanceFilterSteps() {
        return availableMissionsDistanceFilterSteps;
    }

    /**
     * Null until setAvailableMissionsCheapFirst is first called, which lets callers tell "never
     * chosen" apart from false.
     */
    public Boolean getAvailableMissionsCheapFirst() {
        return availableMissionsCheapFirst;
    }

    public void setAvailableMissionsCheapFirst(boolean availableMissionsCheapFirst) {
        this.availableMissionsCheapFirst = availableMissionsCheapFirst;
    }

    public Integer getAvailableMissionsMinPrice() {
        return availableMissionsMinPrice;
    }

    public void setAvailableMissionsMinPrice(int availableMissionsMinPrice) {
        this.availableMissionsMinPrice = availableMissionsMinPrice;
    }

    public Integer getAvailableMissionsMaxDistance() {
        return availableMissionsMaxDistance;
    }

    public void setAvailableMissionsMaxDistance(int availableMissionsMaxDistance) {
        this.availableMissionsMaxDistance = availableMissionsMaxDistance;
    }

    /**
     * A primitive field, so this is false until set, with no separate "never chosen" state.
     */
    public boolean isAvailableMissionsNearestToMeSortingEnabled() {
        return availableMissionsNearestToMeSortingEnabled;
    }

    public void setAvailableMissionsNearestToMeSortingEnabled(boolean availableMissionsNearestToMeSortingEnabled) {
        this.availableMissionsNearestToMeSortingEnabled = availableMissionsNearestToMeSortingEnabled;
    }

    /**
     * Null until setAvailableMissionFilters has run at least once.
     */
    public Integer getAvailableMissionsFilterMinPrice() {
        return availableMissionsFilterMinPrice;
    }

    public Integer getAvailableMissionsFilterMaxDistance() {
        return availableMissionsFilterMaxDistance;
    }
}
