package br.com.sytemex.serializablechecker;

/**
 * Name, type and modifiers of one declared field, as listed in the Classes section.
 */
public class FieldInfo {

	private String fieldName;

	private Class<?> fieldClass;

	private int modifiers;

	/**
	 * Values are stored as given and never checked, so a null name or class passes through to the
	 * getters.
	 */
	public FieldInfo(String fieldName, Class<?> fieldClass, int modifiers) {
		this.fieldName = fieldName;
		this.fieldClass = fieldClass;
		this.modifiers = modifiers;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Class<?> getFieldClass() {
		return fieldClass;
	}

	public int getModifiers() {
		return modifiers;
	}
}
