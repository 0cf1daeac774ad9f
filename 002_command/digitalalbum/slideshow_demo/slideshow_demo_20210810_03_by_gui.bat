#!/usr/bin/env bash
# The digital album's slideshow: makes a video of the pictures in the input folder, in name order,
# each shown for a few seconds, at the width that -anysize scale_<W> gives (-1: the first
# picture's own width), with Debian's ffmpeg.
# Usage: slideshow_demo_20210810_03_by_gui.bat -input "<folder>" -inputfile "<file>"
#        -output "<folder>" -outputfile "<file>" -anysize scale_<W>
set -euo pipefail
seconds=3
width=1920
while [ $# -gt 1 ]; do
	value=$2
	[[ $value == \"*\" ]] && value=${value:1:${#value}-2}
	case $1 in
	-input) input=$value ;;
	-inputfile) inputfile=$value ;;
	-output) output=$value ;;
	-outputfile) outputfile=$value ;;
	-anysize) width=${value#scale_} ;;
	*) echo "slideshow: unknown option $1" >&2; exit 2 ;;
	esac
	shift 2
done
echo "[Info] slideshow of $input (from $inputfile) -> $outputfile"

pictures=()
while IFS= read -r -d '' picture; do
	pictures+=("$picture")
done < <(find "$input" -maxdepth 1 -type f -iregex '.*\.\(jpe?g\|png\|bmp\|gif\|tiff?\|webp\)' -print0 | LC_ALL=C sort -z)
if [ ${#pictures[@]} -eq 0 ]; then
	echo "slideshow: no pictures in $input" >&2
	exit 1
fi

# The frame takes the first picture's proportions; the others are fitted into it.
IFS=, read -r first_width first_height < <(ffprobe -v error -select_streams v:0 \
	-show_entries stream=width,height -of csv=p=0 "${pictures[0]}")
[ "$width" -gt 0 ] || width=$first_width
width=$((width / 2 * 2))
height=$((width * first_height / first_width / 2 * 2))

# Each picture is its own input with its own decoder, fitted on its own and its first frame repeated
# for its seconds at 25 frames a second; the concat filter then joins them in name order.
inputs=()
filters=
for i in "${!pictures[@]}"; do
	inputs+=(-i "${pictures[$i]}")
	filters+="[$i:v]scale=$width:$height:force_original_aspect_ratio=decrease,pad=$width:$height:(ow-iw)/2:(oh-ih)/2,setsar=1,trim=end_frame=1,loop=$((seconds * 25 - 1)):1,setpts=N/25/TB,fps=25,format=yuv420p[v$i];"
done
for i in "${!pictures[@]}"; do filters+="[v$i]"; done
mkdir -p "$output"
exec ffmpeg -hide_banner -n "${inputs[@]}" \
	-filter_complex "${filters}concat=n=${#pictures[@]}:v=1:a=0" \
	-c:v libx264 "$outputfile"
