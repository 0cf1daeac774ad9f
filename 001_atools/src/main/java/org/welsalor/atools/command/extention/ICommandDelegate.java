package org.welsalor.atools.command.extention;

import java.io.IOException;

/**
 * コマンドライン文字列を生成して実行するプロセスをデリゲートするインターフェース
 */
public interface ICommandDelegate {
	/**
	 * 入出力ファイル名（パス）と対応するコマンドの一覧を取得します。
	 * @param input 入力ファイル名（パス）
	 * @param output 出力ファイル名（パス）
	 * @return コマンドの一覧
	 */
	String[] createCommand(String input, String output);
	
	/**
	 * 入力コマンドを評価し、実行可能なコマンドに変換します。
	 * @param command 入力コマンド
	 * @return 実行可能なコマンド
	 * @throws IOException
	 */
	String[] covertExecutableCommand(String[] command) throws IOException;
	
	/**
	 * 対応するエンコードかどうか
	 * @return 対応している場合はtrue
	 */
	public boolean isSupportedEncode();

}
