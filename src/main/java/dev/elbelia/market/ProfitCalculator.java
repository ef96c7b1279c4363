/*
 * Charges fees and tax on the sale price, then returns fees, net profit, ROI against purchase and
 * the break-even sale price.
 */
package dev.elbelia.market;

public final class ProfitCalculator {
    public Result calculate(double purchase, double sale, double feeRate, double taxRate) {
        if (purchase < 0 || sale < 0 || feeRate < 0 || taxRate < 0)
            throw new IllegalArgumentException("Values must be non-negative");
        double fees = sale * (feeRate + taxRate);
        double profit = sale - fees - purchase;
        // Example: buying at 100 and selling at 150 with rates of 0.01 each gives fees 3, profit
        // 47, ROI 47% and break-even ≈102.04.
        return new Result(fees, profit, purchase == 0 ? 0 : profit / purchase * 100, purchase / Math.max(1e-6, 1 - feeRate - taxRate));
    }

    public record Result(double fees, double profit, double roiPercent, double breakEvenSalePrice) {}
}
