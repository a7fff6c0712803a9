/*
 * Callback for a login request: the result, a message and a token.
 */
package ssa.reader.ofourown.archieve.archieveofourownreader.network;

public interface LogInRequestListener {

    public void onLogInCompleted(boolean isLoggedIn, String message, String unAuthToken);

    public void onRequestStarted();

}
