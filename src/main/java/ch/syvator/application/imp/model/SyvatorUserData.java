/*
 * Holds the signed-in account's MIS data and the loading state in static fields shared by the
 * whole application. User, main contact, project and the loading flag are WritableValue
 * observables, so views can bind to them and see changes made by setAccountData or
 * setCurrentlyLoading. The error flag and exception are plain fields, always written together.
 */
package ch.syvator.application.imp.model;

import at.medevit.redmine.rest.model.Contact;
import at.medevit.redmine.rest.model.Issue;
import at.medevit.redmine.rest.model.User;

import org.eclipse.core.databinding.observable.value.WritableValue;

public class SyvatorUserData {

	private static boolean dataRetrievalError = false;
	private static Exception dataRetrievalException = null;

	private static WritableValue wv_currentlyLoading = new WritableValue(false, Boolean.class);
	private static WritableValue wv_misUser = new WritableValue(null, User.class);
	private static WritableValue wv_misMainContact = new WritableValue(null, Contact.class);
	/**
	 * No method in this class writes the project; it changes only through the returned observable.
	 */
	private static WritableValue wv_misProject = new WritableValue(null, Issue.Project.class);

	public static void setAccountData(User user, Contact contact){
		wv_misUser.setValue(user);
		wv_misMainContact.setValue(contact);
	}

	public static boolean isErrorOnLoading(){
		return dataRetrievalError;
	}

	public static void setErrorStatus(Exception ex){
		// Passing null clears both the flag and the stored exception.
		dataRetrievalError = (ex != null);
		dataRetrievalException = ex;
	}
	
	public static WritableValue getMisUser(){
		return wv_misUser;
	}

	public static WritableValue getMisMainContact(){
		return wv_misMainContact;
	}

	public static WritableValue getMisProject(){
		return wv_misProject;
	}

	public static void setCurrentlyLoading(boolean currentlyLoading){
		wv_currentlyLoading.setValue(currentlyLoading);
	}

	public static WritableValue getCurrentlyLoading(){
		return wv_currentlyLoading;
	}

	public static Exception getErrorStatus(){
		return dataRetrievalException;
	}
}
