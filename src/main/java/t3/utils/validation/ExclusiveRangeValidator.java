package t3.utils.validation;

public class ExclusiveRangeValidator extends TextInputValidator {

	/**
	 * Both bounds are unboxed on comparison, so neither may be null.
	 */
	final Integer minExclusive, maxExclusive;

	/**
	 * Accepts text between (exclusive) minimum and maximum integers.
	 * 
	 * @param minExclusive If the number is greater than this value, it is accepted.
	 * @param maxExclusive If the number is less than this value, it is accepted.
	 */
	public ExclusiveRangeValidator(Integer minExclusive, Integer maxExclusive) {
		this.minExclusive = minExclusive;
		this.maxExclusive = maxExclusive;
	}

	@Override
	public boolean isAcceptable(String newText) {
		// An empty field is accepted so the user can clear it and type again.
		if (newText.isEmpty()) {
			return true;
		}

		try {
			int value = Integer.parseInt(newText);
			// Negative values are always refused, even if minExclusive is below zero. For example,
			// with bounds (-5, 10), "3" passes and "-2" fails.
			return value >= 0 && value > minExclusive && value < maxExclusive;
		} catch (NumberFormatException ne) {
			return false;
		}
	}

}
