/*
 * Mutable record for one hour holding predicted and measured temperature and usage, each a
 * nullable Double left null until set through the wide constructor or a setter.
 */
package no.valbefen.profeten.api;

public class TempAndUsage {
    /**
     * The hour this record describes; only the constructors set it, since there is no setter.
     */
    private LocalDateHour localDateHour;

    /**
     * Double rather than double so that a missing value stays null instead of zero.
     */
    private Double predictedTemp;
    private Double measuredTemp;
    private Double predictedUsage;
    private Double measuredUsage;

    /**
     * Starts with all four readings null, for filling in later.
     */
    public TempAndUsage(LocalDateHour localDateHour) {
        this.localDateHour = localDateHour;
    }

    public TempAndUsage(LocalDateHour localDateHour, Double predictedTemp, Double measuredTemp, Double predictedUsage, Double measuredUsage) {
        this.localDateHour = localDateHour;
        this.predictedTemp = predictedTemp;
        this.measuredTemp = measuredTemp;
        this.predictedUsage = predictedUsage;
        this.measuredUsage = measuredUsage;
    }

    public LocalDateHour getLocalDateHour() {
        return localDateHour;
    }

    public Double getPredictedTemp() {
        return predictedTemp;
    }

    public void setPredictedTemp(Double predictedTemp) {
        this.predictedTemp = predictedTemp;
    }

    public Double getMeasuredTemp() {
        return measuredTemp;
    }

    public void setMeasuredTemp(Double measuredTemp) {
        this.measuredTemp = measuredTemp;
    }

    public Double getPredictedUsage() {
        return predictedUsage;
    }

    public void setPredictedUsage(Double predictedUsage) {
        this.predictedUsage = predictedUsage;
    }

    public Double getMeasuredUsage() {
        return measuredUsage;
    }

    public void setMeasuredUsage(Double measuredUsage) {
        this.measuredUsage = measuredUsage;
    }

    /**
     * Prints only the hour, not the readings.
     */
    @Override
    public String toString() {
        return "TempAndUsage{" +
                "period=" + localDateHour +
                '}';
    }
}
