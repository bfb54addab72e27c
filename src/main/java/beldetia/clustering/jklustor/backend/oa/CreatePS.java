package beldetia.clustering.jklustor.backend.oa;

import java.io.IOException;

/**
 * Creates output streams, optionally addressed by integer indices.
 * @param <T> Type of the result, like {@link java.io.PrintStream}.
 */
public interface CreatePS<T> {
	/**
	 * ConsolePS reports 0 here and rejects every indexed getPS, so callers should check this count
	 * before asking for indexed streams.
	 */
	int getParamCount();

	void setMaxParamCount(int i) throws IOException;

	/**
	 * Close all streams.
	 */
	void close();

	/**
	 * Get the default stream.
	 */
	T getPS() throws IOException;

	/**
	 * Get a stream associated by the given index.
	 */
	T getPS(int i) throws IOException;

	/**
	 * Get a stream associated by the given pair of indices.
	 */
	T getPS(int i, int j) throws IOException;

	/**
	 * Get a stream associated by the given sequence of indices.
	 */
	T getPS(int[] i) throws IOException;

	String getHelpString();
}
