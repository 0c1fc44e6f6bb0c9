// Stand-in for the Elexis host's patient: the practice's patients, held in memory.
package ch.elexis.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Patient {
	static final List<Patient> ALL = new CopyOnWriteArrayList<>();
	private final String name, firstName;
	
	/** Adds a patient to the practice. */
	public Patient(String name, String firstName){
		this.name = name;
		this.firstName = firstName;
		ALL.add(this);
	}
	
	/** Removes the patient from the practice. */
	public void delete(){
		ALL.remove(this);
	}
	
	@Override
	public String toString(){
		return name + " " + firstName;
	}
}
