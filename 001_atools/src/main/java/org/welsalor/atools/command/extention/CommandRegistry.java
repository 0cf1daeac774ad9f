/*
 * Singleton that reads every "command" element of the commands extension point and maps each
 * encode value to a CommandInfo with category, delegate instance and priority. The map is built on
 * the first getEncodeToCommandInfos call and reused afterwards. When several elements share an
 * encode, priority decides which one is kept.
 */
package org.welsalor.atools.command.extention;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * 登録されたCommandデリゲートを管理するクラス。
 *
 */
public class CommandRegistry {

	/**
	 * コマンド拡張ポイント
	 */
	private static final String COMMAND_EXTENSION_POINT = "org.welsalor.atools.commands";

	public static final String EXTENSION_NAME = "command";
	public static final String ATT_CATEGORY = "category";
	public static final String ATT_ENCODE = "encode";
	public static final String ATT_CLASS = "class";
	public static final String ATT_PRIORITY = "priority";

	private static CommandRegistry singleton;

	private Map<String, CommandInfo> encodeToCommandInfos;

	private CommandRegistry() {
	}

	/**
	 * シングルトンインスタンスを取得します。
	 * 
	 * @return シングルトンインスタンス
	 */
	public static CommandRegistry getInstance() {
		if (singleton == null) {
			singleton = new CommandRegistry();
		}
		return singleton;
	}

	public Map<String, CommandInfo> getEncodeToCommandInfos() {
		if (encodeToCommandInfos == null) {
			encodeToCommandInfos = createEncodeToCommandInfos();
		}
		return encodeToCommandInfos;
	}

	private Map<String, CommandInfo> createEncodeToCommandInfos() {
		Map<String, CommandInfo> result = new HashMap<String, CommandInfo>();
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		IExtensionPoint extPoint = registry
				.getExtensionPoint(COMMAND_EXTENSION_POINT);
		for (IExtension extension : extPoint.getExtensions()) {
			for (IConfigurationElement ce : extension
					.getConfigurationElements()) {
				if (ce.getName().equals(EXTENSION_NAME)) {
					String category = ce.getAttribute(ATT_CATEGORY);
					String encode = ce.getAttribute(ATT_ENCODE);
					String priority = ce.getAttribute(ATT_PRIORITY);

					if(priority != null) {
						// A priority that is not a number throws NumberFormatException out of the
						// map build.
						int priorityInt = Integer.parseInt(priority);
						CommandInfo commandInfo = result.get(encode);
						if(commandInfo != null) {
							int lowerPriorityInt = commandInfo.getPriority();
							// Example: an existing entry with priority 5 is kept against a later 5
							// or 7 but replaced by 3. An existing entry without priority, stored
							// as -1, is replaced by any later element, as is any entry when the
							// new element has no priority.
							if(lowerPriorityInt != -1 && priorityInt >= lowerPriorityInt) {
								continue;
							}
						}
					}

					ICommandDelegate command = null;
					try {
						Object executable = ce
								.createExecutableExtension(ATT_CLASS);
						// A class that is not an ICommandDelegate still gets an entry, with a null
						// delegate; only a CoreException skips the element.
						if (executable instanceof ICommandDelegate) {
							command = (ICommandDelegate) executable;
						}
					} catch (CoreException e) {
						e.printStackTrace();
						continue;
					}
					CommandInfo commandInfo = new CommandInfo();
					// A missing category becomes an empty string, and a missing priority is stored
					// as -1, which the check above treats as replaceable.
					commandInfo.setCategory(category != null ? category : "");
					commandInfo.setEncode(encode);
					commandInfo.setCommand(command);
					commandInfo.setPriority(priority != null ? Integer.parseInt(priority) : -1);
					result.put(encode, commandInfo);
				}
			}
		}

		return result;
	}
}
