function helpview(mapFile, topicId, varargin)
% Stand-in for the host's function helpview: shows the help topic TOPICID of the help map MAPFILE
% (the further arguments name the help window). The stand-in host has no help browser: like the
% desktop's help stand-in it names the topic and the map, printed on the host's console (the
% standard output of the program that runs the engine; Octave's own output when that can't be
% opened).
fid = fopen(sprintf('/proc/%d/fd/1', getppid()), 'a');
if fid < 0
    fid = stdout;
end
fprintf(fid, 'Help topic %s of %s\n', topicId, mapFile);
if fid ~= stdout
    fclose(fid);
end
end
