package unique.packagename.features.balance;

/**
 * Tracks the user's balance. The screens only hold it.
 */
public interface IBalanceHandler {
}
