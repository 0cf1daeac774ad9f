/*
 * Reads command filter contributions from the Eclipse extension registry and keeps them as a map
 * from filter value to CommandFilterInfo. The shared instance comes from getInstance. The map is
 * built on the first call to getFilterToCommandFilterInfos and then returned as is, so
 * contributions registered after that call are not read.
 */
package org.welsalor.atools.command.filter.extention;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

public class CommandFilterRegistry {

	private final static String COMMAND_EXTENSION_POINT = "org.welsalor.atools.commandFilters";
	public final static String EXTENSION_NAME = "commandFilter";
	public final static String ATT_FILTER = "filter";
	public final static String ATT_CLASS = "class";
	public final static String ATT_EXCLUSION = "exclusion";
	private static CommandFilterRegistry singleton;

	private Map<String, CommandFilterInfo> filterToCommandFilterInfos;

	private CommandFilterRegistry() {
	}

	public static CommandFilterRegistry getInstance() {
		if (singleton == null) {
			singleton = new CommandFilterRegistry();
		}
		return singleton;
	}

	public Map<String, CommandFilterInfo> getFilterToCommandFilterInfos() {
		if (filterToCommandFilterInfos == null) {
			filterToCommandFilterInfos = createFilterToCommandFilterInfos();
		}
		return filterToCommandFilterInfos;
	}

	private Map<String, CommandFilterInfo> createFilterToCommandFilterInfos() {
		Map<String, CommandFilterInfo> result = new HashMap<String, CommandFilterInfo>();
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		IExtensionPoint extPoint = registry
				.getExtensionPoint(COMMAND_EXTENSION_POINT);
		for (IExtension extension : extPoint.getExtensions()) {
			for (IConfigurationElement ce : extension
					.getConfigurationElements()) {
				// Only elements named commandFilter are read; other element kinds in the same
				// extension are skipped.
				if (!ce.getName().equals(EXTENSION_NAME)) {
					continue;
				}
				String filter = ce.getAttribute(ATT_FILTER);
				String exclusion = ce.getAttribute(ATT_EXCLUSION);
				ICommandFilterDelegate commandFilter = null;
				try {
					Object executable = ce
							.createExecutableExtension("class");
					// An object of another type leaves commandFilter null, but the entry is still
					// stored.
					if (executable instanceof ICommandFilterDelegate) {
						commandFilter = (ICommandFilterDelegate) executable;
					}
				} catch (CoreException e) {
					e.printStackTrace();
					// A class that cannot be instantiated drops only this element; the loop goes
					// on with the rest.
					continue;
				}
				CommandFilterInfo commandFilterInfo = new CommandFilterInfo();
				commandFilterInfo.setFilter(filter);
				commandFilterInfo.setCommandFilter(commandFilter);
				// A missing exclusion attribute is stored as an empty string, so getExclusion
				// returns non-null for every entry built here.
				commandFilterInfo.setExclusion(exclusion != null ? exclusion
						: "");
				// Entries are keyed by the filter attribute, so a later element with the same
				// filter replaces an earlier one. A missing attribute gives a null key, which
				// HashMap accepts.
				result.put(filter, commandFilterInfo);

			}

		}
		return result;
	}

}
