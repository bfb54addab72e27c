// Stand-in for the maker's marker annotation of classes with their own licence rule. It marks only.
package beldetia.license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface HasSpecialLicenseRule {
}
