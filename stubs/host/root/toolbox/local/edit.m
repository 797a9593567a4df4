function edit(file)
% Stand-in for the host's function edit: opens FILE in the host's editor. The stand-in host has no
% editor: it shows the file's text under its name, printed on the host's console (the standard
% output of the program that runs the engine; Octave's own output when that can't be opened).
text = fileread(file);
fid = fopen(sprintf('/proc/%d/fd/1', getppid()), 'a');
if fid < 0
    fid = stdout;
end
fprintf(fid, '%s:\n%s', file, text);
if isempty(text) || text(end) ~= newline
    fprintf(fid, '\n');
end
if fid ~= stdout
    fclose(fid);
end
end
