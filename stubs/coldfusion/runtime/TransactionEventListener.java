// Stand-in for the host application server's TransactionEventListener: told about the steps
// of a transaction, in the host's order.
package coldfusion.runtime;

public interface TransactionEventListener {
	void beforeTransactionBegin();

	void afterTransactionBegin();

	void onCommit();

	void onRollback();

	void onRollback(String savepoint);

	void onSetSavePoint(String savepoint);

	void afterTransactionCompletion();
}
