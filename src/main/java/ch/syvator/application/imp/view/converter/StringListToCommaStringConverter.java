package ch.syvator.application.imp.view.converter;

import java.util.List;

import org.eclipse.core.databinding.conversion.Converter;

/**
 * Shows a list of strings, such as phone numbers, as "a, b".
 */
public class StringListToCommaStringConverter extends Converter {
	
	public StringListToCommaStringConverter(){
		super(List.class, String.class);
	}
	
	@Override
	public Object convert(Object fromObject){
		return (fromObject == null) ? "" : String.join(", ", (List<String>) fromObject);
	}
}
