package tk.beldavio.android.deprecatedutils.storage;

public class StorageException extends Exception {

	private static final long serialVersionUID = -4316162019385975766L;

	/**
	 * Stays 0 unless set. request() sets it for non-success HTTP responses.
	 */
	private int statusCode;

	public StorageException() {
		super();
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public StorageException(String detailMessage) {
		super(detailMessage);
	}

	public StorageException(Throwable throwable) {
		super(throwable);
	}
}
