package pt.opensoft.biocid.enums;

/** This enum represents the onboarding types for the onboarding process */
public enum OnboardingType {
	/**
	 * valueOf needs these exact spellings, case included.
	 */
	PhotoOnboarding,
	FingerprintOnboarding,
	SignatureOnboarding
}
