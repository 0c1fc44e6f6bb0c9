// Stand-in for the Elexis host's database query: only the list of all patients.
package ch.elexis.data;

import java.util.ArrayList;
import java.util.List;

public class Query<T> {
	private final Class<T> type;
	
	public Query(Class<T> type){
		this.type = type;
	}
	
	@SuppressWarnings("unchecked")
	public List<T> execute(){
		// Any type but Patient gives an empty list in this stub, unlike Elexis, which queries that
		// type's table.
		return type == Patient.class ? new ArrayList<>((List<T>) Patient.ALL) : new ArrayList<>();
	}
}
